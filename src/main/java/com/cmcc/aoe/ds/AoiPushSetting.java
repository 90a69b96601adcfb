/*
 * Persists the push client's state as text or int values in the private SharedPreferences file
 * "aoi_push_setting": DNS server address, gateway address, gateway passkey, LID, heartbeat, IMSI
 * and a few flags. Every writer commits synchronously. String readers return null for a key that
 * was never stored, and int readers return 0. delete() and deleteDNS() clear two separate groups:
 * registration results, and gateway addresses. Neither clears DnsIp, DnsPort, AoiInit, AOPVersion
 * or BootComplete.
 */
package com.cmcc.aoe.ds;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.GatewayInfo;

/**
 * 推送设置（SharedPreferences "aoi_push_setting"）
 */
public final class AoiPushSetting {
	private static SharedPreferences prefs(Context context) {
		// The preferences object is looked up again on every call, so callers only need a Context
		// and the class keeps no state of its own.
		return context.getSharedPreferences("aoi_push_setting", Context.MODE_PRIVATE);
	}

	private static String read(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	private static void write(Context context, String key, String value) {
		// commit() writes to disk before returning; its boolean result is ignored, so a failed
		// write is not reported.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void updateAoiInit(int init, Context context) {
		prefs(context).edit().putInt("AoiInit", init).commit();
	}

	public static String readDnsIp(Context context) {
		return read(context, "DnsIp");
	}

	public static void updateDnsIp(String ip, Context context) {
		write(context, "DnsIp", ip);
	}

	public static String readDnsPort(Context context) {
		return read(context, "DnsPort");
	}

	public static void updateDnsPort(String port, Context context) {
		write(context, "DnsPort", port);
	}

	public static GatewayInfo readAoiGwInfo(Context context) {
		GatewayInfo info = new GatewayInfo();
		// Each field is read on its own and is null if it was never stored or has been removed by
		// deleteDNS.
		info.ip = read(context, "AoiGwIp");
		info.port = read(context, "AoiGwPort");
		info.sslPort = read(context, "AoiGwSslPort");
		info.imsi = read(context, "AoiGwImsi");
		info.address1 = read(context, "AoiGwAddress1");
		info.address2 = read(context, "AoiGwAddress2");
		return info;
	}

	public static void updateAoiGwInfo(GatewayInfo info, Context context) {
		// All six keys go through one editor, so they are committed together. A null field passed
		// to putString removes that key instead of storing a value.
		prefs(context).edit().putString("AoiGwIp", info.ip).putString("AoiGwPort", info.port)
				.putString("AoiGwSslPort", info.sslPort).putString("AoiGwImsi", info.imsi)
				.putString("AoiGwAddress1", info.address1).putString("AoiGwAddress2", info.address2).commit();
	}

	public static String readAoiGwPasskey(Context context) {
		return read(context, "AoiGwPasskey");
	}

	public static void updateAoiGwPasskey(String passkey, Context context) {
		write(context, "AoiGwPasskey", passkey);
	}

	public static String readLid(Context context) {
		return read(context, "Lid");
	}

	public static void updateLid(String lid, Context context) {
		write(context, "Lid", lid);
	}

	/** 心跳间隔（秒），0 表示用默认值 */
	public static int readHeartBeatTime(Context context) {
		return prefs(context).getInt("HeartBeatTime", 0);
	}

	public static void updateHeartBeatTime(int seconds, Context context) {
		prefs(context).edit().putInt("HeartBeatTime", seconds).commit();
	}

	public static String readAOPVersion(Context context) {
		return read(context, "AOPVersion");
	}

	public static void updateAOPVersion(String version, Context context) {
		write(context, "AOPVersion", version);
	}

	public static int readBootComplete(Context context) {
		return prefs(context).getInt("BootComplete", 0);
	}

	public static void updateBootComplete(int value, Context context) {
		prefs(context).edit().putInt("BootComplete", value).commit();
	}

	public static String readImsi(Context context) {
		return read(context, "Imsi");
	}

	public static void updateImsi(String imsi, Context context) {
		write(context, "Imsi", imsi);
	}

	/** 清除注册结果：密钥、LID、心跳、注册时的 IMSI */
	public static void delete(Context context) {
		// Only the registration results are removed. The gateway keys stay in place, and deleteDNS
		// clears those.
		prefs(context).edit().remove("AoiGwPasskey").remove("Lid").remove("HeartBeatTime").remove("Imsi").commit();
	}

	/** 清除 DNS 结果（网关地址） */
	public static void deleteDNS(Context context) {
		// The same six keys that updateAoiGwInfo writes are removed here, so readAoiGwInfo
		// afterwards returns an object whose fields are all null.
		prefs(context).edit().remove("AoiGwIp").remove("AoiGwPort").remove("AoiGwSslPort").remove("AoiGwImsi")
				.remove("AoiGwAddress1").remove("AoiGwAddress2").commit();
	}
}
