/*
 * Singleton access to the "apps" table of the shared DatabaseHelper. The table holds one row per
 * appId with its package name and token. Lookups return the row with the lowest _id that matches,
 * or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 应用表（AoeApp）：appId、包名、token
 */
public final class AppStore {
	private static AppStore store;
	private final DatabaseHelper helper;

	private AppStore(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	/**
	 * The Context from the first call is used to obtain the DatabaseHelper; later Contexts are
	 * ignored.
	 */
	static synchronized AppStore getInstance(Context context) {
		if (store == null) {
			store = new AppStore(context);
		}
		return store;
	}

	public AppInfo getAppInfo(String appId) {
		return query("appId=?", appId);
	}

	public AppInfo getAppByPackageName(String pkgName) {
		return query("pkgName=?", pkgName);
	}

	/** 同一 appId 的记录被替换 */
	public void add(AppInfo info) {
		ContentValues v = new ContentValues();
		v.put("appId", info.getAppId());
		v.put("pkgName", info.getPkgName());
		v.put("token", info.getToken());
		// appId is UNIQUE, so adding an existing appId deletes the old row and inserts a new one
		// with a new _id. Storing a null token this way is how a token is forgotten.
		helper.getWritableDatabase().insertWithOnConflict("apps", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void clear() {
		helper.getWritableDatabase().delete("apps", null, null);
	}

	private AppInfo query(String where, String arg) {
		// pkgName is not unique, so when several rows share a package the one with the lowest _id
		// is returned.
		Cursor c = helper.getReadableDatabase().query("apps", null, where, new String[] { arg }, null, null, "_id");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return new AppInfo(c.getString(c.getColumnIndexOrThrow("appId")), c.getString(c.getColumnIndexOrThrow("pkgName")),
					c.getString(c.getColumnIndexOrThrow("token")));
		} finally {
			// The finally block closes the cursor on the early null return as well.
			c.close();
		}
	}
}
