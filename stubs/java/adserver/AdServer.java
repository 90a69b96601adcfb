/*
 * Stand-in for the offer-wall ad server that cn.domob talks to (its API, report collector and
 * static files); not the real service. An HTTP server on 127.0.0.1 (ephemeral port):
 *   POST /            the API: decrypts the form's "msg" envelope with the SDK's own EncodeUtil,
 *                     answers by request type (rt) from what it received, echoing orid, in the
 *                     {"msg": DES(json)} envelope, or {"error":{code,message}} in plain text
 *   POST /rp/<name>   report sink (impression, click, download, entrance ...): records, answers 200
 *   GET  /wall.html   the wall page (the config's resource; wallStatus and holdWall make it fail or
 *                     wait), GET /res/<name> the cache entries
 *   GET  /video/<rid>.mp4 the video file, /landing.html the landing page, /files/<name> a download,
 *                     /monitor/<id>?p=<ms> the third-party monitor (query recorded)
 * Everything received is kept (received()). Offers the wall lists are added with addOffer(), the
 * videos request type 8 lists with addVideo().
 * Point the SDK at it with AdController.setServerUrl(AdServer.start()).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.domob.data.EncodeUtil;

public final class AdServer {
	/** The protocol's envelope key, as the SDK uses it. */
	static final String KEY = "njwftxr,xjtxrfw.";
	public static final String WALL_PAGE = "<html><head><meta charset=\"utf-8\"><script>\n"
			+ "function showOffers(data) {\n"
			+ "  var html = '';\n"
			+ "  (data.todo_list || []).forEach(function (o) {\n"
			+ "    html += '<p><a href=\"domob://click?type=1&id=' + o.id + '&tr=' + o.tr + '\">' + o.name + ' +' + o.point + '</a></p>';\n"
			+ "  });\n"
			+ "  document.getElementById('offers').innerHTML = html;\n"
			+ "}\n"
			+ "function appeal() {\n"
			+ "  var f = document.forms[0];\n"
			+ "  location.href = 'domob://submit?name=' + encodeURIComponent(f.name.value) + '&id='\n"
			+ "    + encodeURIComponent(f.uid.value) + '&email=' + encodeURIComponent(f.email.value);\n"
			+ "}\n"
			+ "</script></head><body><div id=\"offers\"></div>\n"
			+ "<form onsubmit=\"appeal(); return false;\"><input name=\"name\"><input name=\"uid\"><input name=\"email\">"
			+ "<button>申诉</button></form><a href=\"domob://close\">关闭</a></body></html>";

	private static HttpServer server;
	private static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private static final Map<String, JSONObject> offers = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
	/** The video file's bytes (not a playable stream: the player under test is Robolectric's shadow). */
	public static final String VIDEO = "video-bytes";
	public static final String DOWNLOAD = "APK-BYTES";
	public static final String LANDING = "<html><body><p>landing</p></body></html>";
	/** The wall page's status (404: the page is gone); while holdWall is set, its answer waits. */
	public static volatile int wallStatus = 200;
	public static volatile boolean holdWall;
	/** The monitored time points (ms) of every video. */
	static final long[] POINTS = { 500, 1500 };

	/** Starts the server once; returns its base URL (also the API URL). */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return baseUrl();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static synchronized String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An offer the wall lists (rt 1) and the single-offer request (rt 2) finds by id. */
	public static synchronized void addOffer(String id, String name, String point, String tr) {
		try {
			offers.put(id, new JSONObject().put("id", id).put("name", name).put("point", point).put("tr", tr));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A video request type 8 lists; its file is GET /video/v<id>.mp4. imp_min in ms, "" for none. */
	public static synchronized void addVideo(String id, String point, String tr, String impMin) {
		try {
			videos.put(id, new JSONObject().put("id", id).put("point", point).put("tr", tr).put("imp_min", impMin));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void clearVideos() {
		videos.clear();
	}

	/** What was received so far: "_path" plus the (decrypted) parameters of each request. */
	public static List<Map<String, String>> received() {
		synchronized (received) {
			return new ArrayList<Map<String, String>>(received);
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			body.write(chunk, 0, n);
		}
		int status = 200;
		String reply;
		String type = "application/json; charset=utf-8";
		if ("GET".equals(exchange.getRequestMethod())) {
			String query = exchange.getRequestURI().getRawQuery();
			record(path, query == null ? new HashMap<String, String>() : parseQuery(query));
			if (path.equals("/wall.html")) {
				while (holdWall) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						break;
					}
				}
				status = wallStatus;
				reply = status == 200 ? WALL_PAGE : "";
				type = "text/html; charset=utf-8";
			} else if (path.startsWith("/res/")) {
				reply = "resource " + path.substring(5);
				type = "application/octet-stream";
			} else if (path.startsWith("/video/")) {
				reply = VIDEO;
				type = "video/mp4";
			} else if (path.equals("/landing.html")) {
				reply = LANDING;
				type = "text/html; charset=utf-8";
			} else if (path.startsWith("/files/")) {
				reply = DOWNLOAD;
				type = "application/vnd.android.package-archive";
			} else if (path.startsWith("/monitor/")) {
				reply = "";
			} else {
				status = 404;
				reply = "";
			}
		} else {
			Map<String, String> form = parseQuery(body.toString("UTF-8"));
			if (path.startsWith("/rp/")) {
				record(path, form);
				reply = "ok";
			} else {
				reply = answer(form);
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void record(String path, Map<String, String> params) {
		params.put("_path", path);
		synchronized (received) {
			received.add(params);
		}
	}

	private static String error(String code, String message) {
		return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
	}

	/** The videos for request type 8: the cache url names the file, the end page holds every action, for the app asking. */
	private static JSONArray videos(String base, String pkg) throws JSONException {
		JSONArray list = new JSONArray();
		String landing = URLEncoder.encode(base + "/landing.html", StandardCharsets.UTF_8);
		String detail = "<html><body>"
				+ "<a href=\"" + base + "/landing.html\">详情</a>"
				+ "<a href=\"domob://inapp?url=" + landing + "\">应用内</a>"
				+ "<a href=\"domob://download?url=" + URLEncoder.encode(base + "/files/app.apk", StandardCharsets.UTF_8)
				+ "&name=app&pkg=" + pkg + "&vn=1.0&auto_run=1\">下载</a>"
				+ "<a href=\"domob://launch?pkg=" + pkg + "\">打开</a>"
				+ "<a href=\"domob://toast?msg=" + URLEncoder.encode("谢谢观看", StandardCharsets.UTF_8) + "\">提示</a>"
				+ "<a href=\"domob://outapp?url=" + landing + "\">浏览器</a>"
				+ "<a href=\"domob://videoclose\">关闭</a></body></html>";
		for (JSONObject video : videos.values()) {
			String id = video.getString("id");
			String rid = "v" + id;
			JSONObject progress = new JSONObject();
			for (long point : POINTS) {
				progress.put("d_" + point, new JSONArray().put(base + "/monitor/" + id + "?p=" + point));
			}
			list.put(new JSONObject(video.toString()).put("freq", new JSONArray().put("day_" + id))
					.put("url", base + "/video?rid=" + rid + "&url="
							+ URLEncoder.encode(base + "/video/" + rid + ".mp4", StandardCharsets.UTF_8))
					.put("detail", detail).put("detail_type", "html").put("imp_progress", progress));
		}
		return list;
	}

	/** Answers one API request from the inner parameters of its envelope. */
	static String answer(Map<String, String> form) {
		String inner = form.get("msg") == null ? null : EncodeUtil.desDecrypt(KEY, form.get("msg"));
		if (inner == null) {
			record("/", form);
			return error("400", "bad msg");
		}
		Map<String, String> params = parseQuery(inner);
		record("/", params);
		String rt = String.valueOf(params.get("rt"));
		try {
			JSONObject json = new JSONObject().put("orid", params.get("orid"));
			synchronized (AdServer.class) {
				if (rt.equals("1")) {
					json.put("sid", "1").put("unit_name", "积分")
							.put("control", new JSONObject().put("appeal_enable", true).put("video_entrance", 0))
							.put("todo_list", new JSONArray(offers.values())).put("signin_list", new JSONArray())
							.put("done_list", new JSONArray());
				} else if (rt.equals("2")) {
					JSONObject offer = offers.get(params.get("id"));
					if (offer == null) {
						return error("404", "no offer");
					}
					json.put("item", offer);
				} else if (rt.equals("4")) {
					if (EncodeUtil.isEmpty(params.get("name")) || EncodeUtil.isEmpty(params.get("email"))) {
						return error("400", "name and email wanted");
					}
					json.put("result", "ok");
				} else if (rt.equals("9")) {
					String base = baseUrl();
					JSONObject report = new JSONObject();
					for (String name : new String[] { "imp", "clk", "dl", "rp", "detail", "event", "action" }) {
						report.put(name, base + "/rp/" + name);
					}
					json.put("model_v", "1").put("report", report)
							.put("resource", new JSONObject().put("url", base + "/wall.html").put("id", "wall"))
							.put("cache", new JSONArray().put(new JSONObject().put("rid", "logo")
									.put("url", base + "/res/logo.png").put("width", "64").put("height", "64")
									.put("expires", "86400")));
				} else if (rt.equals("8")) {
					json.put("unit_name", "积分").put("videos", videos(baseUrl(), params.get("pb[identifier]")));
				} else {
					return error("501", "request type " + rt + " not served");
				}
			}
			return new JSONObject().put("msg", EncodeUtil.desEncrypt(KEY, json.toString())).toString();
		} catch (JSONException e) {
			return error("500", "json");
		}
	}
}
