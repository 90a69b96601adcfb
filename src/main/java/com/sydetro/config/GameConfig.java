/*
 * Process-wide mutable settings held in public static fields, read and written directly by
 * GameJniTools with no locking.
 */
package com.sydetro.config;

public class GameConfig {
	public static String channel = "101_4";
	/**
	 * Built once when the class initialises, so a later change to channel is not reflected here;
	 * with "101_4" it reads "1.3.0(101_40630)".
	 */
	public static String versionInfo = "1.3.0("+channel+"0630)";
	public static boolean logEnabled = true;
	public static boolean testMode = false;
	public static String serverBaseUrl = "http://gameserver.example:80/";
	
	public static int nowShowScreen = 0;
	
	
	// 由 setParseIDPos 设置的位置
	public static int parseIdPos1[] = new int[2];
	public static int parseIdPos2[] = new int[2];
	public static int parseIdPos3[] = new int[2];

	
}
