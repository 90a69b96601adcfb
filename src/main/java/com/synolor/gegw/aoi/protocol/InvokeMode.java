/*
 * Two request modes, synchronous or asynchronous, for callers to choose between.
 */
package com.synolor.gegw.aoi.protocol;

public enum InvokeMode {
	
	/**
	 * 同步请求
	 */
	Sync,
	
	/**
	 * 异步请求
	 */
	Async;

}
