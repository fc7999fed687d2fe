/*
 * Hands out increasing request numbers from one shared counter and records, per thread, the last
 * number that thread drew. A thread that has never drawn one reads -1.
 */
package com.ibm.ecm.serviceability;

public class RequestNumber {
	private static final transient Counter _counter = new Counter();
	
	private static final transient ThreadLocal<Long> _localCounter = new ThreadLocal<Long>();
	
	private static RequestNumber instance = new RequestNumber();
	
	public synchronized static RequestNumber getInstance() {
		return RequestNumber.instance;
	}
	
	private RequestNumber() {}
	
	public long getRequestNumber() {
		Long num = _localCounter.get();
		return (num == null) ? -1 : num.longValue();
	}
	
	/**
	 * The first call in the process returns 1, and the calling thread keeps that value.
	 */
	public synchronized long getNextRequestNumber() {
		final long nextNum = _counter.next();
		_localCounter.set(nextNum);
		return nextNum;
	}
	
	private static class Counter {
		private long _num = 0;
		public synchronized long getCount() {
			return _num;
		}
		public synchronized long next() {
			return ++_num;
		}
	}
}
