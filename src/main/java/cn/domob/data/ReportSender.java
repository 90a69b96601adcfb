/*
 * Builds report requests and sends them asynchronously. sendIncidentReport starts a GET request
 * built from the type, with the id list attached as extra data. sendEntranceReport fills a map
 * with entrance details and the report URL from ReportUrls, then hands it to postReport.
 * postReport turns the map into a parameter string through buildReportParams and posts it to the
 * map's "rpURL". Failures are logged, not thrown.
 */
package cn.domob.data;

import android.content.Context;

import java.util.HashMap;

import cn.domob.data.odin.OdinIdUtil;

public class ReportSender {
	static Logger logger = new Logger(ReportSender.class.getSimpleName());

	static void sendIncidentReport(Context context, String type, String idList) {
		AsyncPostRequest request = new AsyncPostRequest(context, type, null,
				"GET", null, new SuccessLoggingListener());
		String message = "The third party incident report:" + type;
		logger.debug();
		request.setExtraData(idList);
		request.start();
	}

	static void sendEntranceReport(Context context, String type, String sid,
			String id, String url) {
		HashMap infoMap = new HashMap();
		infoMap.put("url", url);
		infoMap.put("id", id);
		infoMap.put("type", type);
		infoMap.put("sid", sid);
		ReportUrls rp = ReportUrls.getInstance();
		String rpUrl = rp.getReportUrl(context);
		infoMap.put("rpURL", rpUrl);
		// This overrides the "0" default that buildReportParams sets, because that method copies
		// entr_type from the map whenever the key is present.
		infoMap.put("entr_type", "2");
		postReport(context, infoMap);
	}

	static void postReport(Context context, HashMap infoMap) {
		try {
			String data = buildReportParams(context, infoMap);
			// buildReportParams returns null if it throws; such a result, or any other string
			// EncodeUtil.isEmpty rejects, is logged instead of sent.
			if (EncodeUtil.isEmpty(data))
				logger.error();
			else
				new AsyncPostRequest(context, (String) infoMap
						.get("rpURL"), data,
						new EmptyResponseListener()).start();
		} catch (Exception e) {
			logger.error();
			logger.printStackTrace();
		}
	}

	/**
	 * Merges fixed device and SDK fields with a whitelist of keys copied from infoMap. Keys
	 * outside the whitelist, such as "url", "sid" and "rpURL", are not sent. Returns null on any
	 * exception.
	 */
	private static String buildReportParams(Context context, HashMap infoMap) {
		String data = null;
		try {
			HashMap paramsMap = new HashMap();
			paramsMap
					.put("ts", String.valueOf(System.currentTimeMillis()));
			paramsMap.put("ua", DeviceInfo.getUserAgent(context));
			paramsMap.put("ipb", DeviceInfo.getPublisherId());
			paramsMap.put("idv", DeviceInfo.getDeviceId(context));
			paramsMap.put("v", "20140120-android-20131108");
			paramsMap.put("sv", "010101");
			paramsMap.put("odin1", OdinIdUtil
					.getOdin1(context.getApplicationContext()));
			// This is only a default; infoMap's entr_type replaces it below when present.
			paramsMap.put("entr_type", "0");
			DeviceInfo.getPublisherId();
			DeviceInfo.getUserAgent(context);
			if (infoMap != null) {
				int count = infoMap.size();
				String countMessage = "参数个数:" + count;
				logger.debug();
				if (infoMap.containsKey("ids"))
					paramsMap.put("ids", infoMap
							.get("ids"));
				if (infoMap.containsKey("trs"))
					paramsMap.put("trs", infoMap
							.get("trs"));
				if (infoMap.containsKey("rank"))
					paramsMap.put("rank", infoMap
							.get("rank"));
				if (infoMap.containsKey("rank_all"))
					paramsMap.put("rank_all", infoMap
							.get("rank_all"));
				if (infoMap.containsKey("id"))
					paramsMap.put("id", infoMap
							.get("id"));
				if (infoMap.containsKey("tr"))
					paramsMap.put("tr", infoMap
							.get("tr"));
				if (infoMap.containsKey("rnd"))
					paramsMap.put("rnd", infoMap
							.get("rnd"));
				if (infoMap.containsKey("vcode"))
					paramsMap.put("vcode", infoMap
							.get("vcode"));
				if (infoMap.containsKey("type"))
					paramsMap.put("type", infoMap
							.get("type"));
				if (infoMap.containsKey("phase"))
					paramsMap.put("phase", infoMap
							.get("phase"));
				if (infoMap.containsKey("total"))
					paramsMap.put("total", infoMap
							.get("total"));
				if (infoMap.containsKey("video_entrance"))
					paramsMap.put("video_entrance", infoMap
							.get("video_entrance"));
				if (infoMap.containsKey("video_entrance_type"))
					paramsMap.put("video_entrance_type", infoMap
							.get("video_entrance_type"));
				if (infoMap.containsKey("entr_type"))
					paramsMap.put("entr_type", infoMap
							.get("entr_type"));
				else
					paramsMap.put("entr_type", "0");
			}
			// 将可以发送的userid put到params中
			if (!EncodeUtil.isEmpty(DeviceInfo.getUserId())) {
				paramsMap.put("userid", DeviceInfo.getUserId());
			}
			String dma = DeviceInfo.getMacAddress(context);
			String desDmaKey = "DES_KEY_PLACEHOLDER";
			// The MAC is upper-cased before DES encryption, so "aa:bb" and "AA:BB" give the same
			// value. An empty MAC is sent as an empty "dma", and a null one is left out.
			if (dma != null) {
				String dmaMessage = "des encode dma:" + dma.toUpperCase() + "-->" + EncodeUtil.desEncrypt(desDmaKey, dma.toUpperCase());
				logger.debug();
				if (dma.equals(""))
					paramsMap.put("dma", "");
				else
					paramsMap.put("dma", EncodeUtil.desEncrypt(desDmaKey, dma.toUpperCase()));
			}
			String reportMessage = "The report type:" + infoMap.get("type")
					+ "The report param:" + paramsMap.toString();
			logger.debug();
			// joinParams turns the collected map into the final parameter string.
			data = EncodeUtil.joinParams(paramsMap);
		} catch (Exception e) {
			logger.error();
			logger.printStackTrace();
		}
		return data;
	}
}
