/*
 * Singleton access to the "versions" table: one AoeVersion per appId, recording the app's package,
 * service name, version and add time. getVersions returns every row in _id order, and findByKey
 * returns the row for one appId or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 各应用登记的 AoeService（AoeVersion），按登记顺序
 */
public final class PushDataStore {
	private static PushDataStore store;
	private final DatabaseHelper helper;

	private PushDataStore(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	public static synchronized PushDataStore getInstance(Context context) {
		if (store == null) {
			store = new PushDataStore(context);
		}
		return store;
	}

	public List<AoeVersion> getVersions() {
		// Ordered by _id. LongIpMessageProcessor goes through the apps in this order when it sends
		// out a registration result.
		return query(null, null);
	}

	public AoeVersion findByKey(String appId) {
		List<AoeVersion> list = query("appId=?", new String[] { appId });
		// appId is UNIQUE, so the list has at most one entry.
		return list.isEmpty() ? null : list.get(0);
	}

	public void add(AoeVersion version) {
		ContentValues v = new ContentValues();
		v.put("version", version.getVersion());
		v.put("pkgName", version.getPkgName());
		v.put("appId", version.getAppId());
		v.put("addTime", version.getAddTime());
		v.put("serviceName", version.getServiceName());
		// Replacing an existing appId gives it a new _id. For example, re-adding the first of
		// three apps moves it to the end of getVersions.
		helper.getWritableDatabase().insertWithOnConflict("versions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private List<AoeVersion> query(String where, String[] args) {
		List<AoeVersion> list = new ArrayList<AoeVersion>();
		Cursor c = helper.getReadableDatabase().query("versions", null, where, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new AoeVersion(c.getString(c.getColumnIndexOrThrow("version")),
						c.getString(c.getColumnIndexOrThrow("pkgName")), c.getString(c.getColumnIndexOrThrow("appId")),
						c.getString(c.getColumnIndexOrThrow("addTime")), c.getString(c.getColumnIndexOrThrow("serviceName"))));
			}
		} finally {
			// The cursor is closed even if building an AoeVersion throws.
			c.close();
		}
		return list;
	}
}
