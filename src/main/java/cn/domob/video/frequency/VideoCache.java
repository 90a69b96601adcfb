/*
 * Keeps frequency records in one SharedPreferences file. store stamps the receive time of every
 * freq item. markPlayed increments each item's play count and stamps its play time. Both ignore a
 * null array and write asynchronously through apply.
 */
package cn.domob.video.frequency;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/*
 * 频次记录：视频的 freq 各项收到时记下时间，播放后累计次数并记下最近一次的时间。
 * 每项以其字符串形式为键：s_<项> 收到时间，p_<项> 播放次数，t_<项> 最近播放时间（毫秒）。
 */
public class VideoCache {
	static final String PREFS = "domob_video_freq";

	public static void store(Context context, JSONArray freq) {
		if (freq == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		long now = System.currentTimeMillis();
		for (int i = 0; i < freq.length(); i++) {
			editor.putLong("s_" + freq.optString(i), now);
		}
		editor.apply();
	}

	public static void markPlayed(Context context, JSONArray freq) {
		if (freq == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long now = System.currentTimeMillis();
		for (int i = 0; i < freq.length(); i++) {
			String item = freq.optString(i);
			// This is a read-modify-write. If the same item appears twice in one array it counts
			// once, because both reads see the stored value from before apply.
			editor.putInt("p_" + item, prefs.getInt("p_" + item, 0) + 1);
			editor.putLong("t_" + item, now);
		}
		editor.apply();
	}
}
