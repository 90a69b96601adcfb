/*
 * Tests DownloadTask and DownloadManager against a local server that serves fixed bytes at
 * /files/app.apk and 404 for every other path. DownloadManager.init gets one Recorder and each
 * task another, both writing events named with the monitor id into one queue, which the tests read
 * in order with a 10-second wait. Registering a second info with a URL already registered reports
 * it as a repeat. A finished download is written to the external cache directory and starts an
 * install intent. A later package-added broadcast for the registered package reports the install
 * and launches the app.
 */
package cn.domob.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.domob.data.DownloadInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	/**
	 * Package name set on every info and named by the package-added broadcasts.
	 */
	private static final String PKG = "com.sydetro.meizhirun";
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
	private HttpServer server;
	private Application app;

	/**
	 * Events carry getMonitorId, which here matches the id set in info, e.g. "start a".
	 */
	private final class Recorder implements DownloadCallback, DownloadStatusListener {
		public void onDownloadStart(DownloadInfo info) { events.add("start " + info.getMonitorId()); }
		public void onDownloadFinish(DownloadInfo info) { events.add("finish " + info.getMonitorId()); }
		public void onDownloadFailed(DownloadInfo info) { events.add("failed " + info.getMonitorId()); }
		public void onDownloadCancel(DownloadInfo info) { events.add("cancel " + info.getMonitorId()); }
		public void onPreload(String path, DownloadInfo info) { events.add("preload " + info.getMonitorId()); }
		public void onDownloadRepeat(DownloadInfo info) { events.add("repeat " + info.getMonitorId()); }
		public void onInstallSuccess(DownloadInfo info) { events.add("install " + info.getMonitorId()); }
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "APK-BYTES".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/files/app.apk");
			// -1 tells HttpServer that the 404 has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(body);
				}
			}
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		DownloadManager.init(app, new Recorder());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private DownloadInfo info(String id, String path) {
		DownloadInfo info = new DownloadInfo();
		info.setId(id);
		info.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
		info.setPackageName(PKG);
		// With autorun set, the package-added broadcast leads to the launch asserted in the first
		// test.
		info.setAutoRun("1");
		return info;
	}

	private void start(DownloadInfo info) {
		// The task's URI carries the download URL, encoded, as its url parameter.
		new DownloadTask(app, Uri.parse("domob://download?url=" + Uri.encode(info.getUrl())), info, new Recorder()).start(app);
	}

	private String next() throws InterruptedException {
		// Returns null if no event arrives within 10 seconds.
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void repeatIsRefusedThenTheFileIsFetchedInstalledAndRunOnInstall() throws Exception {
		DownloadInfo first = info("a", "/files/app.apk");
		DownloadInfo again = info("b", "/files/app.apk");
		DownloadManager.register(first);
		DownloadManager.register(again);
		// Registering the same URL again reports repeat at once, before anything is downloaded.
		assertEquals("repeat b", next());
		start(again);	// refused: the same URL is already taken
		start(first);
		assertEquals("start a", next());
		assertEquals("finish a", next());
		// The file is named after the URL's last path segment.
		File file = new File(app.getExternalCacheDir(), "app.apk");
		assertArrayEquals("APK-BYTES".getBytes(), Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		// Delivers the broadcast to receivers registered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("install a", next());
		assertEquals("com.sydetro.meizhirun.MZRun", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Nothing else is reported, neither for the refused task nor a second install.
		assertNull(events.poll());
	}

	@Test
	public void failedDownloadReportsFailureLeavesNoFileAndFreesTheUrl() throws Exception {
		DownloadInfo missing = info("m", "/files/missing.apk");
		DownloadManager.register(missing);
		start(missing);
		assertEquals("start m", next());
		// The 404 reports failure, and neither the file nor its .tmp partial is left, and no
		// install intent is started.
		assertEquals("failed m", next());
		assertFalse(new File(app.getExternalCacheDir(), "missing.apk").exists());
		assertFalse(new File(app.getExternalCacheDir(), "missing.apk.tmp").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The failure freed the URL, so this register reports no repeat, and the broadcast reports
		// no install for the failed download.
		DownloadManager.register(info("n", "/files/missing.apk"));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(events.poll());
	}
}
