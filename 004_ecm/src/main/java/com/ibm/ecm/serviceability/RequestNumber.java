/*
 * Hands out request numbers from one process-wide counter and records, per thread, the last number
 * that thread drew. getRequestNumber on a thread returns -1 until getNextRequestNumber has run
 * there. reset zeroes the shared counter but clears only the calling thread's stored number.
 */
package com.ibm.ecm.serviceability;

public class RequestNumber {
	private static final transient Counter _counter = new Counter();
		
	private static final transient ThreadLocal<Long> _localCounter = new ThreadLocal<Long>();
    
    private static RequestNumber instance = new RequestNumber();
	
    public synchronized static RequestNumber getInstance() {
        return instance;
    }

    private RequestNumber() {
        
    }
    
	public long getRequestNumber() {
        Long num =  _localCounter.get();
        return ( num == null ? -1 : num.longValue());
	}
	
	/**
	 * Advances the shared counter and stores the new number for this thread.
	 */
	public synchronized long getNextRequestNumber() {
		long nextNum = _counter.next();
		_localCounter.set(nextNum);
		return nextNum;
	}
	
	public synchronized void reset() {
		_counter.reset();
		_localCounter.remove();
	}
	
	private static class Counter {
		private long _num = 0;
		
		/**
		 * @return The number of times next() was called.
		 */
		public synchronized long getCount() {
			return _num;
		}
		
		public synchronized long next() {
			// Pre-increment makes the first number 1, and 1 again after a reset.
			return ++_num;
		}
		
		public synchronized void reset() {
			_num = 0;
		}
	}

}
