/*
 * Static helpers shared by the connection code. They cover device and Wi-Fi lookups, release of
 * the shared wake and Wi-Fi locks, opening a TLS socket with a client key from asset key stores,
 * text framing for protocol lines, headers and the status body, and two lazily built enum-to-code
 * tables. The locks and the last socket created live in static fields, so every caller sees the
 * same instances. The framing methods only append to the caller's StringBuilder, so the caller
 * decides their order.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.ResultCode;

import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class NetworkUtil {

	/**
	 * Set elsewhere and released through releaseWakeLock, which clears the field only after a
	 * successful release.
	 */
	public static PowerManager.WakeLock wakeLock;
	public static WifiManager.WifiLock wifiLock;
	static SSLSocket sslSocket;

	/**
	 * Throws if the Context returns no TelephonyManager, because the result is used without a null
	 * check.
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
	}

	/**
	 * Pads on the left to eight characters: "123" gets five zeros and becomes "00000123". Null,
	 * and strings of eight or more characters, come back unchanged and are never truncated.
	 */
	public static String padWithZeros(String version) {
		String zeros = "";
		if (version == null || version.length() >= 8) {
			return version;
		} else {
			for (int i = 0; i < 8 - version.length(); i++)
				zeros = "0" + zeros;

			version = zeros + version;
			return version;
		}
	}
	
	/**
	 * Builds a TLS context whose client key comes from the users_key.keystore asset and whose
	 * trust roots come from users_trust.bks, both in BKS format, then connects to host and port.
	 * Any failure, from a missing asset to a refused connection, is printed and returns null, so
	 * callers must check the result. A socket that succeeds is also kept in the static sslSocket
	 * field.
	 */
	public static SSLSocket createSslSocket(Context cx,String host,int port){
		
		SSLSocket sock = null;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("X509");
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
			
			KeyStore ks = KeyStore.getInstance("BKS");
			KeyStore trustks = KeyStore.getInstance("BKS");
	
			ks.load(cx.getResources().getAssets().open("users_key.keystore"), "KEYSTORE_PASSWORD".toCharArray());
			trustks.load(cx.getResources().getAssets().open("users_trust.bks"), "KEYSTORE_PASSWORD".toCharArray());
			keyFactory.init(ks, "KEYSTORE_PASSWORD".toCharArray());
			trustFactory.init(trustks);   
		
			// A null SecureRandom lets the provider choose its default random source.
			context.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
			
			SSLSocketFactory fac = context.getSocketFactory();	
			sock = (SSLSocket)fac.createSocket(host,port);
			sslSocket = sock;
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return sock;
	}
	
	public static void appendRequestLine(StringBuilder builder,MessageType type){
		builder.append(type.toString()).append(" AOP/1.0\r\n");
	}
	/**
	 * "RSP" is joined directly to the type name, so a type that prints as REG gives "REGRSP
	 * AOP/1.0 ", then the result code, a space and the result message.
	 */
	public static void appendResponseLine(StringBuilder builder, MessageType type, ResultCode result){
	    builder.append(type.toString()).append("RSP AOP/1.0 ").append(result.getCode()).append(" ").append(result.getMessage()).append("\r\n");
	}
	public static void appendHeader(StringBuilder builder,String key, int value){
		builder.append(key).append(": ").append(value).append("\r\n");
	}

	public static void appendHeader(StringBuilder builder, String key, String value){
		builder.append(key).append(": ").append(value).append("\r\n");
	}
	
	/**
	 * Builds the status body. Destinations {a=true, b=false} give "DST: (a,YES),(b,NO)\r\n\r\n",
	 * and an empty map gives only the closing "\r\n". Entries follow the map's key iteration
	 * order, and the bytes use the platform default charset.
	 */
	public static byte[] encodeStatus(PSTA psta){
		StringBuilder sb = new StringBuilder();
		if(psta.getDestinations().size()>0){
			sb.append("DST: ");
			boolean isFirst = true;
			for(String service: (Set<String>) psta.getDestinations().keySet()){
				if(! isFirst){
					sb.append(",");
				}
				sb.append("(").append(service).append(",").append(((Boolean) psta.getDestinations().get(service)).booleanValue()?"YES":"NO").append(")");
				isFirst = false;
			}
			sb.append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString().getBytes();
	}
	
	/**
	 * Filled by getEnvCodes on its first call and null until then.
	 */
	static private int[] gegwEnvCodes;
	public static int[] protocolCodes;

	/**
	 * Returns a table indexed by EnvType ordinal that holds a fixed code for each environment. It
	 * is built on the first call and then cached. Each store sits in its own try, so a constant
	 * absent from EnvType at run time only leaves its slot at 0. The cache is not synchronized, so
	 * racing first calls each build an identical table.
	 */
	public static int[] getEnvCodes() {
		int[] codes = gegwEnvCodes;
		if (codes == null) {
			int table[] = new int[EnvType.values().length];
			try {
				table[EnvType.CMCC_ENV.ordinal()] = 4;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[EnvType.SYNOLOR_DEV_ENV.ordinal()] = 3;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[EnvType.SYNOLOR_ONLINE_ENV.ordinal()] = 1;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[EnvType.SYNOLOR_TEST_ENV.ordinal()] = 2;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[EnvType.SYNOLOR_TEST_NEW_ENV.ordinal()] = 5;
			} catch (NoSuchFieldError ex) {
			}
			codes = table;
			gegwEnvCodes = codes;
		}
		return codes;
	}

	/**
	 * Returns null when there is no WifiManager or no connection info.
	 */
	public static String getMacAddress(Context context) {
		WifiInfo wifiInfo = null;
		String mac = null;
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifi == null){
			wifiInfo = null;
		}else{
			wifiInfo = wifi.getConnectionInfo();
		}
		if(wifiInfo!=null){
			mac = wifiInfo.getMacAddress();
		}
		return mac;
	}
	

	/**
	 * Does nothing unless the lock is held. The field is cleared only after release succeeds, so a
	 * failed release leaves it in place.
	 */
	public static void releaseWakeLock(){
		if (wakeLock!=null && wakeLock.isHeld()){
			try {
				wakeLock.release();
				wakeLock = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Logs whenever a lock is set, even one that is not held. A lock that is not held stays
	 * referenced.
	 */
	public static void releaseWifiLock(){
		if (wifiLock!=null){
			Log.i("WifiUtil","release wifi lock");
			if(wifiLock.isHeld()){
				try {
					wifiLock.release();
					wifiLock = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 主动探测是否为wifi网络，可探测到是否有网络及连接网络的类型
	 */
	public static boolean isWifiConnected(Context con) {		
		// True only when an active network exists, is connected and reports the type name "WIFI".
		// A failed lookup counts as not connected.
		boolean connected = false;
		NetworkInfo info = NetworkUtil.getActiveNetworkInfo(con);
		if(info!=null) {
			if(info.isConnected()){
				String nettype = info.getTypeName();
				if (nettype.equals("WIFI")) {
					connected = true;
				}
			}
		}
		return connected;
	}
	
	/**
	 * Catches any Throwable, logs it and returns null, so callers see the same result as having no
	 * active network.
	 */
	private static NetworkInfo getActiveNetworkInfo(final Context con) {
		NetworkInfo info = null;
		try {

			final ConnectivityManager manager = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			info = manager.getActiveNetworkInfo();

		} catch (Throwable ex) {
			Log.e("WifiUtil",
					"During getNetworkInfo exception occur: "
							+ ex.getLocalizedMessage());
		}

		return info;
	}

	/**
	 * Same lazy, cached ordinal-to-code table as getEnvCodes, with one slot per MessageType. A
	 * type not assigned below keeps code 0.
	 */
	public static int[] getProtocolCodes() {
		int[] codes = protocolCodes;
		if (codes == null) {
			int table[] = new int[MessageType.values().length];
			try {
				table[MessageType.ACK.ordinal()] = 11;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.ACT.ordinal()] = 2;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.BYE.ordinal()] = 8;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.INFO.ordinal()] = 7;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.IRSP.ordinal()] = 16;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.LOG.ordinal()] = 13;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.NOTI.ordinal()] = 4;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.NRSP.ordinal()] = 18;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.PASS.ordinal()] = 12;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.POST.ordinal()] = 5;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.PRSP.ordinal()] = 17;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.PSTA.ordinal()] = 9;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.QAOG.ordinal()] = 15;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.QNUM.ordinal()] = 3;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.QSP.ordinal()] = 14;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.REG.ordinal()] = 1;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.RSP.ordinal()] = 10;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.STAT.ordinal()] = 6;
			} catch (NoSuchFieldError ex) {
			}
			try {
				table[MessageType.UNKNOWN.ordinal()] = 19;
			} catch (NoSuchFieldError ex) {
			}
			codes = table;
			protocolCodes = codes;
		}
		return codes;
	}

	
	
}
