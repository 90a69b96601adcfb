package com.synolor.gegw.aoi.protocol.factory;

import java.util.concurrent.atomic.AtomicInteger;

public class BaseFactory {
	
	/**
	 * Static, so every subclass draws ids from this one counter.
	 */
	public static AtomicInteger counter = new AtomicInteger(1);
	
	/**
	 * Ids count up from 1 and restart at 1 on reaching Integer.MAX_VALUE. Synchronized so the reset
	 * and the increment are one step for concurrent callers.
	 */
	public static synchronized int nextId(){
		counter.compareAndSet(Integer.MAX_VALUE, 1);
		return counter.getAndIncrement();
	}
}
