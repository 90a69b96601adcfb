/*
 * Process-wide SQLite helper for "aoe.db", schema version 1, created on first use from the
 * application context. It creates the four tables and also reads and writes the tasks table
 * directly. AppStore and PushDataStore reach their tables through the same instance. Tasks come
 * back in insertion order and are removed by type.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * aoe 数据库：tasks(待处理任务)、messages(未送达的推送)、versions(各应用的 AoeService)、apps(应用与 token)
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	public static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		// Version 1 with an empty onUpgrade: changing the schema means raising this number and
		// filling in onUpgrade.
		super(context, "aoe.db", null, 1);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton does not hold a reference to an
			// Activity or Service.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
	}

	public static DatabaseHelper getInstance(Context context) {
		// init is synchronized, so concurrent first calls create only one helper; the later read
		// of instance happens after it.
		init(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT, type TEXT, content BLOB, pkgName TEXT, timeout TEXT)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT, type TEXT, content BLOB, msgId TEXT, taskId TEXT, msgSeq TEXT, extraInfo TEXT, extraInfo2 TEXT)");
		// appId is UNIQUE in versions and apps only. This is what makes CONFLICT_REPLACE in
		// PushDataStore and AppStore replace rows, while tasks and messages accept duplicates.
		db.execSQL("CREATE TABLE versions (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, pkgName TEXT, appId TEXT UNIQUE, addTime TEXT, serviceName TEXT)");
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT UNIQUE, pkgName TEXT, token TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addTask(AoeTask task) {
		ContentValues v = new ContentValues();
		v.put("appId", task.getAppId());
		v.put("type", task.getType());
		v.put("content", task.getContent());
		v.put("pkgName", task.getPkgName());
		v.put("timeout", task.getTimeout());
		// insert returns the new row id, or -1 on failure, so a failed insert gives the task the
		// id "-1".
		task.setId(String.valueOf(getWritableDatabase().insert("tasks", null, v)));
	}

	public void removeTasks(String type) {
		// Deletes every task of that type at once. For example, after a successful registration
		// all "reg" tasks are removed.
		getWritableDatabase().delete("tasks", "type=?", new String[] { type });
	}

	public List<AoeTask> getTasks() {
		List<AoeTask> list = new ArrayList<AoeTask>();
		// Ordered by _id, so tasks return in the order they were added.
		Cursor c = getReadableDatabase().query("tasks", null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				AoeTask t = new AoeTask();
				t.setId(c.getString(c.getColumnIndexOrThrow("_id")));
				t.setAppId(c.getString(c.getColumnIndexOrThrow("appId")));
				t.setType(c.getString(c.getColumnIndexOrThrow("type")));
				t.setContent(c.getBlob(c.getColumnIndexOrThrow("content")));
				t.setPkgName(c.getString(c.getColumnIndexOrThrow("pkgName")));
				t.setTimeout(c.getString(c.getColumnIndexOrThrow("timeout")));
				list.add(t);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
