/*
 * Class holding a private atomic counter that starts at 0.
 */
package com.synolor.gegw.aoi.protocol.factory;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageIdGenerator {
	private static final AtomicInteger idCounter = new AtomicInteger(0);

}
