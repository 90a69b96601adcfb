/*
 * Downloads a file from a URL into the app's private files directory, naming it after the last
 * path segment of the URL. It then extracts that file into the same directory and, only if
 * extraction succeeds, reports the video as downloaded through ReportUrls. Network and I/O
 * failures are logged and swallowed, so callers get no failure signal.
 */
package cn.domob.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {
	private static Logger logger = new Logger(FileDownloader.class.getSimpleName());
	/**
	 * Shared across calls and overwritten by each download with the declared content length, which
	 * is -1 when the server gives none.
	 */
	static int totalSize = 0;

	public static void downloadFile(String url, String videoId, Context context) {
		String baseFolder = context.getFilesDir().getAbsolutePath()
				+ File.separator;
		HttpClient client = new DefaultHttpClient();
		String fileName = url.split("/")[url.split("/").length - 1];
		HttpGet httpGet = new HttpGet(url);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			totalSize = (int) entity.getContentLength();
			is = entity.getContent();
			byte[] buf = new byte[1024];
			int ch = -1;
			if (is != null) {
				File file = new File(baseFolder + fileName);
				fos = new FileOutputStream(file);
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((ch = is.read(buf)) != -1) {
					fos.write(buf, 0, ch);
					if (totalSize > 0) {
					}
				}
			}
			fos.flush();
			if (fos != null) {
				fos.close();
			}
			FileExtractor extractor = new FileExtractor();
			// The archive is unpacked into the same folder it was saved to.
			if (extractor.extract(baseFolder + fileName, baseFolder)) {
                ReportUrls rp = ReportUrls.getInstance();
				rp.onVideoDownloaded(context, videoId);
			}
		} catch (ClientProtocolException e) {
			logger.printStackTrace();
		} catch (IOException e) {
			logger.printStackTrace();
		} finally {
			// Runs even after an exception, so both streams are released whichever step failed.
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.printStackTrace();
			}
		}
	}
}
