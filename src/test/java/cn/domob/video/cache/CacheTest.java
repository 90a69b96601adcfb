/*
 * Tests ResourceCache lookup and whole-group deletion over files written directly under the app's
 * cache directory, and VideoCache's store and play records in the domob_video_freq preferences.
 */
package cn.domob.video.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.domob.resource.cache.ResourceCache;
import cn.domob.video.frequency.VideoCache;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes a small file at cacheDir/domob/group/name, creating its directories first.
	 */
	private File put(String group, String name) throws IOException {
		File file = new File(context.getCacheDir(), "domob/" + group + "/" + name);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("video");
		}
		return file;
	}

	@Test
	public void findsOnlyFinishedFilesAndDeleteDropsTheWholeGroup() throws IOException {
		File v1 = put("g1", "v1");
		// A .tmp suffix marks an unfinished file, so find reports v2 as absent.
		put("g1", "v2.tmp");
		File other = put("g2", "v1");
		assertEquals(v1.getPath(), ResourceCache.find(context, "g1", "v1").getPath());
		assertNull(ResourceCache.find(context, "g1", "v2"));
		assertNull(ResourceCache.find(context, "g3", "v1"));

		// delete removes the group's directory and leaves other groups in place.
		ResourceCache.delete(context, "g1");
		assertNull(ResourceCache.find(context, "g1", "v1"));
		assertTrue(!v1.getParentFile().exists());
		assertEquals(other.getPath(), ResourceCache.find(context, "g2", "v1").getPath());
	}

	@Test
	public void frequencyRecordsWhatWasStoredAndPlayed() throws Exception {
		// Entries may be strings or objects; an object is keyed by its JSON text, as the s_ key
		// below shows.
		JSONArray freq = new JSONArray("[\"d1\", {\"id\":\"x\"}]");
		SharedPreferences prefs = context.getSharedPreferences("domob_video_freq", Context.MODE_PRIVATE);
		VideoCache.store(context, freq);
		long stored = prefs.getLong("s_d1", 0);
		assertTrue(stored > 0);
		assertTrue(prefs.getLong("s_{\"id\":\"x\"}", 0) > 0);
		// Storing sets only the s_ timestamp, so the play count starts at 0.
		assertEquals(0, prefs.getInt("p_d1", 0));

		VideoCache.markPlayed(context, freq);
		// Each markPlayed adds one to p_ and stamps t_ no earlier than the store time; a null
		// array changes nothing.
		VideoCache.markPlayed(context, freq);
		VideoCache.markPlayed(context, null);
		assertEquals(2, prefs.getInt("p_d1", 0));
		assertEquals(2, prefs.getInt("p_{\"id\":\"x\"}", 0));
		assertTrue(prefs.getLong("t_d1", 0) >= stored);
	}
}
