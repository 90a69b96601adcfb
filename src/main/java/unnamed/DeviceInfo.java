/*
 * Static constants for the DNS port of each server environment, 8100 to 8104, and the Android
 * release string read once when the class loads.
 */
package unnamed;

import android.os.Build;

/**
 * 各环境 DNS 端口与系统版本
 */
public final class DeviceInfo {
	public static int sDnsPortDebug = 8100;
	public static int sDnsPortTest = 8101;
	public static int sDnsPortProduction = 8102;
	public static int sDnsPortClone = 8103;
	public static int sDnsPortDebugResume = 8104;
	public static String osVersion = Build.VERSION.RELEASE;
}
