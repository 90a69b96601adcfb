package pushstub;

import android.content.Context;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.parser.ByteMessageParser;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import unnamed.AoiMessageException;
import unnamed.HexCodec;
import unnamed.PushHelper;

/**
 * Stand-in for the push servers (not available here): the DNS responder (text QAOG -> QAOGRSP with
 * AOGADDR "127.0.0.1:gatewayPort,127.0.0.1:passkeyPort", or the error status set with setDnsStatus),
 * the passkey responder over TLS with client
 * authentication (PASS -> PASSRSP with a fresh passkey per LID) and the gateway (binary frames: REG ->
 * REGRSP with a token per LID and HB, ACT/POST/PSTA/LOG/BYE -> their responses, NOTI on demand).
 * All on 127.0.0.1, ephemeral ports, built from the project's protocol classes and the same payload
 * cipher (PushHelper.encrypt/decrypt with ByteUtil.toBytes(passkey)).
 */
public final class PushStandIn {
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
	private static final int HEARTBEAT_SECONDS = 60;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> passkeys = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private static final Set<String> rejectedApps = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> sentNotis = ConcurrentHashMap.newKeySet();
	private static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
	private static ServerSocket dns;
	private static ServerSocket pass;
	private static ServerSocket gateway;
	private static int dnsPort;
	private static volatile int dnsStatus = 200;
	private static Gateway lastGateway;

	/** Starts the three servers once; returns {dnsPort, passkeyPort, gatewayPort}. */
	public static synchronized int[] start() throws Exception {
		if (gateway == null) {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			gateway = new ServerSocket(0, 50, lo);
			pass = tlsServer(lo);
			dns = new ServerSocket(0, 50, lo);
			dnsPort = dns.getLocalPort();
			accept(gateway, 'G');
			accept(pass, 'P');
			accept(dns, 'D');
		}
		return new int[] { dnsPort, pass.getLocalPort(), gateway.getLocalPort() };
	}

	/** Points the service's DnsIp/DnsPort settings at the stand-in. */
	public static void pointAt(Context context) throws Exception {
		int[] ports = start();
		AoiPushSetting.updateDnsIp("127.0.0.1", context);
		AoiPushSetting.updateDnsPort(String.valueOf(ports[0]), context);
	}

	/** true closes the DNS port (connections are refused); false opens it again on the same port. */
	public static synchronized void setDnsRefusing(boolean refusing) throws IOException {
		if (refusing && dns != null) {
			dns.close();
			dns = null;
		} else if (!refusing && dns == null) {
			dns = new ServerSocket(dnsPort, 50, InetAddress.getByName("127.0.0.1"));
			accept(dns, 'D');
		}
	}

	/** The DNS responder answers each QAOG with this status (200: the gateway address; else an error, no address). */
	public static void setDnsStatus(int status) {
		dnsStatus = status;
	}

	/** The gateway answers a REG that accepts this app with 420 (app not of this SP). */
	public static void rejectApp(String appId, boolean rejected) {
		if (rejected) {
			rejectedApps.add(appId);
		} else {
			rejectedApps.remove(appId);
		}
	}

	/**
	 * Requests seen so far, by type: QAOG, PASS, REG, ACT, POST, PSTA, LOG, BYE, NOTIRSP (answers to sent NOTIs), or "connect-D/P/G";
	 * "REG " + ACCEPTED counts the REGs by their app list (such as "REG +appId" or "REG -appId").
	 */
	public static int count(String type) {
		AtomicInteger n = counts.get(type);
		return n == null ? 0 : n.get();
	}

	/**
	 * Sends a NOTI to the app over the latest gateway connection: code 5, MSEQ (tag 2) and the payload
	 * (tag 4, encrypted with the passkey) holding the header lines, MSGID among them, and the content.
	 */
	public static void sendNoti(String appId, int pushType, String pushProperty, String msgId, byte[] content) throws Exception {
		Gateway g = lastGateway;
		if (g == null) {
			throw new IOException("no gateway connection");
		}
		int seq = random.nextInt(0x7fffffff);
		sentNotis.add(seq);
		byte[] head = ("SRC: APPID=" + appId + "\r\nDstAPPID: " + appId + "\r\nContent-Encoding: identity\r\nSrcSP: SPID=1\r\nPushType: "
				+ pushType + "\r\nPushProperty: " + pushProperty + "\r\nMSGID: " + msgId + "\r\n\r\n").getBytes();
		byte[] text = Arrays.copyOf(head, head.length + content.length);
		System.arraycopy(content, 0, text, head.length, content.length);
		byte[] payload = g.key == null ? text : PushHelper.encrypt(text, g.key);
		g.write(ByteBuffer.allocate(12 + payload.length).put(new byte[] { 1, 0, 0, 5, 2 }).putInt(seq).put((byte) 4)
				.putShort((short) payload.length).put(payload).array());
	}

	private static void record(Object type) {
		counts.computeIfAbsent(String.valueOf(type), k -> new AtomicInteger()).incrementAndGet();
	}

	private static ServerSocket tlsServer(InetAddress lo) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("user.dir") + "/stubs/pushstub/server.p12")) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, lo);
		server.setNeedClientAuth(true);
		return server;
	}

	private static void accept(final ServerSocket server, final char kind) {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					record("connect-" + kind);
					daemon(() -> serve(s, kind));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "PushStandIn");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s, char kind) {
		try {
			if (kind == 'G') {
				new Gateway(s).run();
			} else {
				serveText(s, kind);
			}
		} catch (Exception e) {
			System.out.println("PushStandIn: " + kind + " connection ended: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** DNS and passkey: one text request, one text answer. */
	private static void serveText(Socket s, char kind) throws Exception {
		ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
		InputStream in = s.getInputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			parser.append(Arrays.copyOf(buf, n));
			AoiMessage m;
			try {
				m = parser.nextMessage();
			} catch (AoiMessageException e) {
				String type = kind == 'D' ? "QAOG" : "PASS";
				reply(s, type + "RSP AOP/1.0 " + e.getCode().getCode() + " " + e.getCode().getMessage() + "\r\nMSEQ: 00000000\r\n\r\n");
				return;
			}
			if (m == null) {
				continue;
			}
			record(m.getType());
			String seq = HexCodec.intToHex(m.getSeq());
			String lid = lid(header(m, "ID"));
			if (m.getType() == MessageType.QAOG && kind == 'D') {
				ResultCode status = ResultCode.fromCode(dnsStatus);
				reply(s, "QAOGRSP AOP/1.0 " + status.getCode() + " " + status.getMessage() + "\r\nMSEQ: " + seq
						+ (status == ResultCode._200 ? "\r\nAOGADDR: 127.0.0.1:" + gateway.getLocalPort() + ",127.0.0.1:" + pass.getLocalPort() : "")
						+ "\r\n\r\n");
			} else if (m.getType() == MessageType.PASS && kind == 'P' && lid != null) {
				byte[] key = new byte[16];
				random.nextBytes(key);
				StringBuilder hex = new StringBuilder();
				for (byte b : key) {
					hex.append(String.format("%02X", b & 0xff));
				}
				passkeys.put(lid, hex.toString());
				reply(s, "PASSRSP AOP/1.0 200 OK\r\nMSEQ: " + seq + "\r\nPASS: " + hex + "\r\n\r\n");
			} else {
				reply(s, m.getType() + "RSP AOP/1.0 405 AOPKeywordError\r\nMSEQ: " + seq + "\r\n\r\n");
			}
			return;
		}
	}

	private static void reply(Socket s, String text) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes());
		out.flush();
	}

	/** Value of a header line of the message as it serialises, or null. */
	private static String header(AoiMessage m, String name) throws Exception {
		for (String line : new String(m.toBytes()).split("\r\n")) {
			if (line.startsWith(name + ": ")) {
				return line.substring(name.length() + 2);
			}
		}
		return null;
	}

	private static String lid(String id) {
		return id != null && id.startsWith("LID=") ? id.substring(4) : null;
	}

	/** One gateway connection: binary frames, payload keyed by the passkey of the LID in the REG. */
	private static final class Gateway {
		private final Socket socket;
		private String lid;
		private byte[] key;

		Gateway(Socket socket) {
			this.socket = socket;
		}

		void run() throws Exception {
			DecodingBufferedMessageParser frames = new DecodingBufferedMessageParser();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			lastGateway = this;
			while ((n = in.read(buf)) != -1) {
				frames.append(Arrays.copyOf(buf, n));
				byte[] frame;
				while ((frame = frames.readMessage()) != null) {
					if (frame[3] == 1) {
						int len = (frame[6] & 0xff) << 8 | (frame[7] & 0xff);
						lid = new String(frame, 8, len);
						key = ByteUtil.toBytes(passkeys.get(lid));
					}
					AoiMessage m = ByteMessageParser.parse(DecodingBufferedMessageParser.decodeMessage(frame, key));
					if (!(m instanceof RSP)) {
						record(m.getType());
					} else if (((RSP) m).getRequestType() == MessageType.NOTI && sentNotis.remove(m.getSeq())) {
						record("NOTIRSP");
					}
					String answer = answer(m);
					if (answer != null) {
						send(answer.getBytes());
					}
					if (m instanceof BYE) {
						return;
					}
				}
			}
		}

		private String answer(AoiMessage m) throws Exception {
			String seq = HexCodec.intToHex(m.getSeq());
			if (m instanceof REG) {
				String accepted = ((REG) m).getAccepted();
				record("REG " + accepted);
				for (String app : accepted == null ? new String[0] : accepted.split(",")) {
					if (rejectedApps.contains(app.replaceFirst("^[+-]", ""))) {
						return "REGRSP AOP/1.0 420 TheAppDoesNotBelongToTheSP\r\nMSEQ: " + seq + "\r\n\r\n";
					}
				}
				String token = tokens.computeIfAbsent(lid, k -> Long.toHexString(random.nextLong()));
				return "REGRSP AOP/1.0 200 OK\r\nMSEQ: " + seq + "\r\nTOKEN: " + token + "\r\nHB: " + HEARTBEAT_SECONDS + "\r\n\r\n";
			}
			if (m instanceof RSP) {
				return null;
			}
			return new String(m.asResponse().toBytes());
		}

		void send(byte[] text) throws Exception {
			write(CodingBufferedMessageParser.encodeMessage(text, key, "LID=" + lid));
		}

		synchronized void write(byte[] frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		}
	}
}
