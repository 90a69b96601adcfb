/*
 * Declares only static state, shared by every user of the class: on/off flags, a status starting
 * at 1, a retry counter, identifiers and a timestamp.
 */
package com.chinaMobile;

public class MobileAgent {
    private static boolean enabled = true;
    private static boolean testMode = false;
    private static boolean syncEnabled = true;
    private static int status = 1;
    private static int retryCount = 0;
    private static String sessionId = "";
    private static String channelId = "";
    private static long lastTime = 0;
    private static String deviceId = "";
    private static Object lock = new Object();
    private static boolean loading = false;
    private static boolean paused = false;
}
