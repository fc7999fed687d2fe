package com.ibm.ecm.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.ejb.Timer;
import javax.ejb.TimerHandle;

import org.apache.commons.codec.binary.Base64;

/**
 * Bean class used to report timer information.
 */
public class TimerInfoBean 
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Base64 representation of the timer handle.
	 */
	private String handle;
	
	private String calendar;
	
	private Long nextTimeout;
	
	private Long timeRemaining;
	
	private String info;
	
	/**
	 * Whether the timer is persistent, or the error message if that could not be determined.
	 */
	private String persistent; 
	
	/**
	 * Constructor.
	 */
	public TimerInfoBean()
	{		
	}
	
	/**
	 * Constructor.
	 * @param timer Timer object to use.
	 */
	public TimerInfoBean(Timer timer)
	{
		// Each timer attribute is read separately so one failing call does not lose the others.
		// String fields receive the exception message instead.
		try
		{
			setHandle(serializeTimerHandle(timer.getHandle()));
		} catch (Exception ex) {
			setHandle(ex.getMessage());
		}

		try
		{
			setCalendar(Boolean.toString(timer.isCalendarTimer()));
		} catch (Exception ex) {
			setCalendar(ex.getMessage());
		}
		
		try
		{
			setPersistent(Boolean.toString(timer.isPersistent()));
		} catch (Exception ex) {
			setPersistent(ex.getMessage());
		}

		try
		{
			// A value of 0 means the next timeout could not be read.
			setNextTimeout(Long.valueOf(timer.getNextTimeout().getTime()));
		} catch (Exception ex) {
			setNextTimeout(Long.valueOf(0));
		}
		
		try
		{
			setTimeRemaining(Long.valueOf(timer.getTimeRemaining()));
		} catch (Exception ex) {
			// A value of 0 means the remaining time could not be read.
			setTimeRemaining(Long.valueOf(0));
		}

		try
		{
			// If the timer info is not a String, the ClassCastException message is stored instead.
			setInfo((String) timer.getInfo());
		} catch (Exception ex) {
			setInfo(ex.getMessage());
		}
		
	}
	
	/**
	 * @return the handle
	 */
	public String getHandle() {
		return handle;
	}

	/**
	 * @param handle the handle to set
	 */
	public void setHandle(String handle) {
		this.handle = handle;
	}

	/**
	 * @return the calendar
	 */
	public String getCalendar() {
		return calendar;
	}

	/**
	 * @param calendar the calendar to set
	 */
	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}

	/**
	 * @return the nextTimeout
	 */
	public Long getNextTimeout() {
		return nextTimeout;
	}

	/**
	 * @param nextTimeout the nextTimeout to set
	 */
	public void setNextTimeout(Long nextTimeout) {
		this.nextTimeout = nextTimeout;
	}

	/**
	 * @return the timeRemaining
	 */
	public Long getTimeRemaining() {
		return timeRemaining;
	}

	/**
	 * @param timeRemaining the timeRemaining to set
	 */
	public void setTimeRemaining(Long timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	/**
	 * @return the info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * @return the persistent
	 */
	public String getPersistent() {
		return persistent;
	}

	/**
	 * @param persistent the persistent to set
	 */
	public void setPersistent(String persistent) {
		this.persistent = persistent;
	}
	
	/**
	 * Java-serializes the handle and Base64-encodes the bytes. An IOException is wrapped
	 * unchecked, and the constructor then stores its message as the handle.
	 */
	private String serializeTimerHandle(TimerHandle handle)
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream out = null;
	    try 
	    {
	    	baos = new ByteArrayOutputStream();
	    	out = new ObjectOutputStream(baos);
	      out.writeObject(handle);
	      out.close();
	      
	      return Base64.encodeBase64String(baos.toByteArray());
	    } catch(IOException ex)
	    {
	      throw new RuntimeException(ex);
	    }
	}

}
