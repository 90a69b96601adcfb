/*
 * Tests the request and response protocol of OfferWallRequester against an HttpServer on a free
 * loopback port. Each test sets the reply the server sends next and fires a request. It then reads
 * back either the request body the server queued into bodies or the callback value queued into
 * results. A request is a form-encoded outer query whose msg field holds a DES-encrypted inner
 * query. A reply wraps DES-encrypted JSON in a msg field, which envelope builds with the same key.
 * The server and the request base URL are set up fresh before each test.
 */
package cn.domob.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the wall rests on: the DES envelope, buildParams, the handlers' orid check and error paths, parsing. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Key shared by the tests and the code under test; desDecrypt with any other key yields null,
	 * as the first test checks.
	 */
	private static final String KEY = "njwftxr,xjtxrfw.";
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread writes it
	 * between requests; it must be set before any request, since the handler calls getBytes on it.
	 */
	private volatile String reply;
	/**
	 * Request bodies captured by the handler; each test instance gets its own queue, and add
	 * throws IllegalStateException once 10 bodies are left unread.
	 */
	private final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(10);
	/**
	 * Callback values in arrival order: OfferResponse, AdConfig, OErrorInfo or Boolean, taken one
	 * at a time by take.
	 */
	private final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);
	private Application app;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and backlog 0 asks for the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads until read returns -1 at the end of the stream.
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			bodies.add(body.toString("UTF-8"));
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, which an empty reply needs; 0 would
			// select chunked encoding instead.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		// The server's root context catches every path, so all request types land in the one
		// handler.
		AdController.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Sets the ids that buildParams sends as ipb and userid.
		DeviceInfo.setIds("pub1", "u7");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Decodes a form-encoded string into a map; every pair must contain '=', or kv[1] throws, and
	 * a repeated key keeps its last value.
	 */
	private static Map<String, String> query(String q) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : q.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return map;
	}

	/**
	 * Builds a reply as the server wraps it: the JSON encrypted with KEY and placed in the msg
	 * field.
	 */
	private static String envelope(String json) {
		return "{\"msg\":\"" + EncodeUtil.desEncrypt(KEY, json) + "\"}";
	}

	/**
	 * One-entry map holding the request id that the handlers compare against the orid in the
	 * reply.
	 */
	private HashMap<String, String> orid(String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orid", value);
		return params;
	}

	/**
	 * Waits up to 10 seconds for one callback value and fails the test if none arrives.
	 */
	private Object take() throws Exception {
		Object result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("no callback", result != null);
		return result;
	}

	private final OfferListCallback offers = new OfferListCallback() {
		public void onResponse(OfferResponse response) {
			results.add(response);
		}

		public void onError(OErrorInfo error) {
			results.add(error);
		}
	};

	private final AdConfigCallback configs = new AdConfigCallback() {
		public void onResponse(AdConfig config) {
			results.add(config);
		}

		public void onError(OErrorInfo error) {
			results.add(error);
		}
	};

	@Test
	public void theDesEnvelopeGoesBothWays() throws Exception {
		String secret = EncodeUtil.desEncrypt(KEY, "rt=1&orid=5");
		// The ciphertext must not contain the plaintext.
		assertFalse(secret.contains("rt=1"));
		assertEquals("rt=1&orid=5", EncodeUtil.desDecrypt(KEY, secret));
		assertEquals("{\"orid\":\"5\"}", OfferWallRequester.decodeMessage(envelope("{\"orid\":\"5\"}")));
		// A wrong key gives null rather than an exception.
		assertNull(EncodeUtil.desDecrypt("another-key-1234", secret));
		// decodeMessage returns null both for a msg that is not ciphertext and for a body that is
		// not JSON.
		assertNull(OfferWallRequester.decodeMessage("{\"msg\":\"not des\"}"));
		assertNull(OfferWallRequester.decodeMessage("not json"));
	}

	@Test
	public void buildParamsSendsTheEnvelopeWithTheCommonAndPassedParameters() throws Exception {
		// An empty reply is sent with no body; this test only checks what was sent.
		reply = "";
		HashMap<String, String> extra = orid("11");
		extra.put("model_v", "3");
		extra.put("name", "张三");
		extra.put("unknown", "x");
		new OfferWallRequester(app).requestType9(configs, extra);
		// Outer fields are plain text; the inner query is recovered by decrypting msg with KEY and
		// decoding it again.
		Map<String, String> outer = query(bodies.poll(10, TimeUnit.SECONDS));
		assertEquals("20", outer.get("sdk"));
		assertEquals("010000", outer.get("sv"));
		assertEquals("2", outer.get("prv"));
		Map<String, String> inner = query(EncodeUtil.desDecrypt(KEY, outer.get("msg")));
		assertEquals("9", inner.get("rt"));
		assertEquals("11", inner.get("orid"));
		assertEquals("3", inner.get("model_v"));
		assertEquals("张三", inner.get("name"));
		// Unknown passed keys are dropped, while orid, model_v and name pass through, the name
		// surviving the UTF-8 round trip intact.
		assertFalse(inner.containsKey("unknown"));
		assertEquals("pub1", inner.get("ipb"));
		assertEquals("u7", inner.get("userid"));
		// The inner sv is a different value from the outer one.
		assertEquals("010101", inner.get("sv"));
		assertEquals("android", inner.get("platform"));
		assertEquals("com.sydetro.meizhirun", inner.get("pb[identifier]"));
		// The limit of -1 keeps trailing empty fields, so "a,b,,,,,,," still counts as 9.
		assertEquals(9, inner.get("ua").split(",", -1).length);
		// These carry device or clock values, so only their presence is checked.
		for (String key : new String[] { "ts", "idv", "l", "so", "sw", "sh", "sd", "pb[version]", "odin1" }) {
			assertTrue(key, inner.containsKey(key));
		}
		// With an empty user id, userid is left out of the inner query entirely.
		DeviceInfo.setIds("pub1", "");
		new OfferWallRequester(app).requestType1(offers, orid("12"));
		assertFalse(query(EncodeUtil.desDecrypt(KEY, query(bodies.poll(10, TimeUnit.SECONDS)).get("msg")))
				.containsKey("userid"));
	}

	@Test
	public void theOffersHandlerChecksOridAndReportsEachError() throws Exception {
		reply = "";
		new OfferWallRequester(app).requestType1(offers, orid("1"));
		// An empty reply is reported as code -1, a connection error.
		assertTrue(take().toString().contains("-1:Connection error"));
		// A plain error object is reported with its own code and message.
		reply = "{\"error\":{\"code\":\"21\",\"message\":\"bad publisher\"}}";
		new OfferWallRequester(app).requestType1(offers, orid("1"));
		assertTrue(take().toString().contains("21:bad publisher"));
		// The reply decodes, but its orid 2 differs from the sent 1, which gives 3000.
		reply = envelope("{\"orid\":\"2\",\"todo_list\":[]}");
		new OfferWallRequester(app).requestType1(offers, orid("1"));
		assertTrue(take().toString().contains("3000:req param error."));
		// A msg that cannot be decrypted is also reported as 3000.
		reply = "{\"msg\":\"garbage\"}";
		new OfferWallRequester(app).requestType1(offers, orid("1"));
		assertTrue(take().toString().contains("3000"));
		// Only a matching orid yields an OfferResponse, here holding 1 item.
		reply = envelope("{\"orid\":\"1\",\"todo_list\":[{\"id\":\"a\"}]}");
		new OfferWallRequester(app).requestType1(offers, orid("1"));
		assertEquals(1, ((OfferResponse) take()).getItems().size());
	}

	@Test
	public void theConfigAndAppealHandlersCheckOrid() throws Exception {
		// The config handler applies the same checks: orid 9 against 8 gives 3000, and an empty
		// reply gives -1.
		reply = envelope("{\"orid\":\"9\"}");
		new OfferWallRequester(app).requestType9(configs, orid("8"));
		assertTrue(take().toString().contains("3000"));
		reply = "";
		new OfferWallRequester(app).requestType9(configs, orid("8"));
		assertTrue(take().toString().contains("-1"));
		// The appeal handler reports only success or failure as a Boolean.
		SubmitResultListener submitted = new SubmitResultListener() {
			public void onResult(Boolean success) {
				results.add(success);
			}
		};
		// reply is still empty here, so this submit fails.
		new OfferWallRequester(app).requestType4(submitted, orid("8"));
		assertEquals(Boolean.FALSE, take());
		reply = envelope("{\"orid\":\"9\"}");
		new OfferWallRequester(app).requestType4(submitted, orid("8"));
		assertEquals(Boolean.FALSE, take());
		// An error object also gives false, even without a message.
		reply = "{\"error\":{\"code\":\"1\"}}";
		new OfferWallRequester(app).requestType4(submitted, orid("8"));
		assertEquals(Boolean.FALSE, take());
		// Only a reply whose orid matches the sent 8 gives true.
		reply = envelope("{\"orid\":\"8\"}");
		new OfferWallRequester(app).requestType4(submitted, orid("8"));
		assertEquals(Boolean.TRUE, take());
	}

	@Test
	public void offersAndConfigAreParsed() {
		OfferResponse response = OfferResponse.parse("{\"orid\":\"3\",\"todo_list\":[{\"id\":\"a\",\"tr\":\"t\"}],"
				+ "\"signin_list\":[{\"id\":\"b\"}],\"done_list\":[{\"id\":\"c\",\"ver\":\"2\"}],"
				+ "\"control\":{\"video_entrance\":2}}", RuntimeEnvironment.getApplication());
		assertEquals("3", response.getOrid());
		assertEquals(3, response.getItems().size());
		assertEquals("c", ((OfferItem) response.getItems().get(2)).getId());
		assertEquals("t", ((OfferItem) response.getItems().get(0)).getTr());
		// A missing name reads as the empty string rather than null.
		assertEquals("", ((OfferItem) response.getItems().get(1)).getName());
		// One list entry that is not an object makes the whole parse return null.
		assertNull(OfferResponse.parse("{\"todo_list\":[1]}", RuntimeEnvironment.getApplication()));
		AdConfig config = AdConfig.parse("{\"orid\":\"4\",\"model_v\":\"2\",\"resource\":{\"url\":\"u\",\"id\":\"r\"},"
				+ "\"report\":{\"imp\":\"i\"},\"cache\":[{\"rid\":\"x\"}]}");
		assertEquals("4", config.getOrid());
		assertEquals("u", config.getResourceUrl());
		assertEquals("r", config.getResourceId());
		// save stores the report URLs and model_v in app storage, and the getters read them back
		// from there.
		ReportUrls.save(RuntimeEnvironment.getApplication(), config);
		assertEquals("i", ReportUrls.getImpressionUrl(RuntimeEnvironment.getApplication()));
		assertEquals("2", ReportUrls.getModelVersion(RuntimeEnvironment.getApplication()));
		// A non-object cache entry makes AdConfig.parse return null, and ItemResponse.parse
		// returns null for text that is not JSON.
		assertNull(AdConfig.parse("{\"cache\":[1]}"));
		assertNull(ItemResponse.parse("nope"));
	}
}
