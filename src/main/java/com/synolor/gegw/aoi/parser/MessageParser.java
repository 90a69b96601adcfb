/*
 * Stores the text passed to its constructor in a subclass of AbstractMessageParser.
 */
package com.synolor.gegw.aoi.parser;

public class MessageParser extends AbstractMessageParser {
	String text;

	public MessageParser(String text) {
		this.text = text;
	}
}
