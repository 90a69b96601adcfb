/*
 * Singleton over the "messages" table of DatabaseHelper's database. add inserts a DataMessage and
 * writes its row id back, and getByAppId reads an app's rows. The remove methods delete rows by
 * row id or by app, and clear deletes them all. getInstance keeps the first Context passed to it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用暂时收不到的推送（DataMessage），下次注册时补发
 */
public final class TaskStore {
	private static TaskStore store;
	private final DatabaseHelper helper;

	private TaskStore(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	public static synchronized TaskStore getInstance(Context context) {
		if (store == null) {
			store = new TaskStore(context);
		}
		return store;
	}

	/** 打开数据库（首次使用时建表） */
	public void init() {
		helper.getWritableDatabase();
	}

	public void add(DataMessage msg) {
		ContentValues v = new ContentValues();
		v.put("appId", msg.getAppId());
		v.put("type", msg.getType());
		v.put("content", msg.getContent());
		v.put("msgId", msg.getMsgId());
		v.put("taskId", msg.getTaskId());
		v.put("msgSeq", msg.getMsgSeq());
		v.put("extraInfo", msg.getExtraInfo());
		v.put("extraInfo2", msg.getExtraInfo2());
		// insert returns the new row id, or -1 on failure, stored as the id text that removeById
		// later matches against _id.
		msg.setId(String.valueOf(helper.getWritableDatabase().insert("messages", null, v)));
	}

	/**
	 * Deletes every app's rows, notiResp rows included.
	 */
	public void clear() {
		helper.getWritableDatabase().delete("messages", null, null);
	}

	/** 删除应用的其他存储消息；待补发的推送（notiResp）由注册时逐条补发后删除 */
	public void removeByAppId(String appId) {
		// e.g. for app A holding rows of types "post" and "notiResp", only the "notiResp" row is
		// left.
		helper.getWritableDatabase().delete("messages", "appId=? AND type<>?", new String[] { appId, "notiResp" });
	}

	public void removeById(String id) {
		helper.getWritableDatabase().delete("messages", "_id=?", new String[] { id });
	}

	public List<DataMessage> getByAppId(String appId) {
		List<DataMessage> list = new ArrayList<DataMessage>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordered by _id ascending, i.e. insertion order, so stored pushes come back in the order
		// they were added.
		Cursor c = db.query("messages", null, "appId=?", new String[] { appId }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				DataMessage m = new DataMessage();
				m.setId(c.getString(c.getColumnIndexOrThrow("_id")));
				m.setAppId(c.getString(c.getColumnIndexOrThrow("appId")));
				m.setType(c.getString(c.getColumnIndexOrThrow("type")));
				m.setContent(c.getBlob(c.getColumnIndexOrThrow("content")));
				m.setMsgId(c.getString(c.getColumnIndexOrThrow("msgId")));
				m.setTaskId(c.getString(c.getColumnIndexOrThrow("taskId")));
				m.setMsgSeq(c.getString(c.getColumnIndexOrThrow("msgSeq")));
				m.setExtraInfo(c.getString(c.getColumnIndexOrThrow("extraInfo")));
				m.setExtraInfo2(c.getString(c.getColumnIndexOrThrow("extraInfo2")));
				list.add(m);
			}
		} finally {
			// Closed in finally so a missing column from getColumnIndexOrThrow doesn't leak the
			// cursor.
			c.close();
		}
		return list;
	}
}
