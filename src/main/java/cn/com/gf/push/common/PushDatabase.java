/*
 * Keeps the push library's local SQLite store in one file, "Message.db", with three tables:
 * received messages, key/value config and tags carrying a dirty state. Every public method opens
 * the database through SQLiteOpenHelper, runs its statements, then closes both cursor and database
 * in finally, so calls don't share an open handle. Read methods return null, not an empty
 * collection, when nothing matches or an exception is caught. Tag rows move through the states 1
 * (set by saveTag), 0 (markTagClean) and -1 (markTagDeleted), and are removed by the two
 * deleteDeleted methods only while in state -1.
 */
package cn.com.gf.push.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.gf.push.PushMessage;
import cn.com.gf.push.util.ConfigStore;
import cn.com.gf.push.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushDatabase  extends SQLiteOpenHelper{
	/**
	 * Schema version 2 is compared by SQLiteOpenHelper with the stored version on first open,
	 * which picks onCreate, onUpgrade or onDowngrade.
	 */
	public PushDatabase(Context context) {
		super(context, "Message.db", null, 2);
	}
	/**
	 * Column order must match the projection in getPendingMessages: mid, channel, recvAt, clickAt,
	 * ack, click, remove, read by index 0 to 6.
	 */
	public static class MessageRecord {
		public String mid,channel;
		public long recvAt, clickAt ,ack,click,remove;
		public MessageRecord(Cursor cur) {
			mid = cur.getString(0);
			channel = cur.getString(1);
			recvAt = cur.getLong(2);
			clickAt = cur.getLong(3);
			ack=cur.getLong(4);
			click=cur.getLong(5);
			remove=cur.getLong(6);
		}
	}
	/**
	 * Reads by index the projection of getDirtyTags: tag, value, dirty, dirty_id.
	 */
	public static class TagRecord {
		public String tag;
		public String value;
		public int dirty;
		public long dirtyId;
		public TagRecord(Cursor cur) {
			tag = cur.getString(0);
			value = cur.getString(1);
			dirty = cur.getInt(2);
			dirtyId = cur.getLong(3);
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// mid is the primary key, so a second message with the same mid cannot be inserted.
		db.execSQL("CREATE TABLE IF NOT EXISTS message2 (mid TEXT PRIMARY KEY, channel TEXT, recvAt INTEGER, clickAt INTEGER, notifyid INTEGER, ack INTEGER, click INTEGER, remove INTEGER, data TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS tag2 (tag TEXT PRIMARY KEY, value TEXT, dirty INTEGER, dirty_id INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS config2 (key TEXT PRIMARY KEY, value TEXT)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.Info("PnsStore", "upgradeing from %d to %d", oldVersion,newVersion);

		try {
			// Copies version 1 rows from pushmessage, mapping pushAt to recvAt and click to
			// clickAt and writing 0 into notifyid, ack, click and remove; if that table is missing
			// the INSERT throws and the exception is rethrown.
			if (oldVersion == 1 && newVersion == 2) {
				db.execSQL("DROP TABLE IF EXISTS message2");
				
				db.execSQL("DROP TABLE IF EXISTS tag2");
				db.execSQL("DROP TABLE IF EXISTS config2");

				db.execSQL("CREATE TABLE IF NOT EXISTS message2 (mid TEXT PRIMARY KEY, channel TEXT, recvAt INTEGER, clickAt INTEGER, notifyid INTEGER, ack INTEGER, click INTEGER, remove INTEGER, data TEXT)");
				db.execSQL("CREATE TABLE IF NOT EXISTS tag2 (tag TEXT PRIMARY KEY, value TEXT, dirty INTEGER, dirty_id INTEGER)");
				db.execSQL("CREATE TABLE IF NOT EXISTS config2 (key TEXT PRIMARY KEY, value TEXT)");
				db.execSQL("INSERT INTO message2 SELECT mid,channel,pushAt,click,0,0,0,0,data FROM pushmessage");
				db.execSQL("DROP TABLE IF EXISTS pushmessage");
			}
			else if (oldVersion > 2) {
				db.execSQL("DROP TABLE IF EXISTS pushmessage");
				db.execSQL("DROP TABLE IF EXISTS message2");
				db.execSQL("DROP TABLE IF EXISTS tag2");
				db.execSQL("DROP TABLE IF EXISTS config2");

				db.execSQL("CREATE TABLE IF NOT EXISTS message2 (mid TEXT PRIMARY KEY, channel TEXT, recvAt INTEGER, clickAt INTEGER, notifyid INTEGER, ack INTEGER, click INTEGER, remove INTEGER, data TEXT)");
				db.execSQL("CREATE TABLE IF NOT EXISTS tag2 (tag TEXT PRIMARY KEY, value TEXT, dirty INTEGER, dirty_id INTEGER)");
				db.execSQL("CREATE TABLE IF NOT EXISTS config2 (key TEXT PRIMARY KEY, value TEXT)");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Since oldVersion is above 2 on a downgrade, this lands in the drop-and-recreate branch
		// of onUpgrade.
		onUpgrade(db, oldVersion, newVersion);
	}
	public void saveMessage(PnsMessage msg) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("mid", msg.getMid());
			values.put("channel",msg.getChannel());
			values.put("recvAt", msg.getRecvAt());
			values.put("clickAt", msg.getClickAt());
			values.put("notifyid", msg.getNotifyid());
			values.put("ack", msg.getAck());
			values.put("click", msg.getClick());
			values.put("remove", msg.getRemove());
			values.put("data", msg.getDataRaw());
			// SQLiteDatabase.insert reports a conflict by returning -1 rather than throwing, so a
			// duplicate mid leaves the stored row unchanged and the cleanup below still runs.
			db.insert("message2", null, values);

			// cleanup old messages
			Long cutoff = null;
			// Fetches at most the 1200 newest receive times; only a full result triggers trimming.
			cur = db.query("message2", new String[] { "recvAt" }, null, null, null, null, "recvAt DESC", Integer.toString(1200));
			if (cur.getCount() >= 1200) {  // remove old database records
				// Position 1000 is the 1001st newest row, so deleting everything at or before its
				// recvAt keeps about the 1000 newest; rows tied with that time are deleted too.
				// Example: with 1200 rows the cutoff is the 1001st time and about 200 rows go.
				cur.moveToPosition(1000);
				cutoff = cur.getLong(0);

				cur.close();
				// Nulled after closing so the finally block does not close it again.
				cur = null;
			}
			// No deletion happens when the cutoff time is 10000 or lower, such as rows with a zero
			// recvAt.
			if(cutoff != null && cutoff > 10000L) {  // delete old records
				db.delete("message2", "recvAt <= ?", new String[] { Long.toString(cutoff) });
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void updateAck(String mid, long ack) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ack", ack);

			// Failures are swallowed without logging, and an unknown mid updates no row.
			db.update("message2", values, "mid = ?", new String[] { mid });
		}
		catch (Exception ignored) {
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void updateClick(String mid, long clickAt, long click) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			// A clickAt of 0 or less leaves the stored time untouched; clearing remove and
			// notifyid makes the row record a click only.
			if(clickAt > 0) values.put("clickAt", clickAt);
			values.put("click", click);
			values.put("remove", 0);
			values.put("notifyid", 0);

			db.update("message2", values, "mid = ?", new String[] { mid });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void updateRemove(String mid, long clickAt, long remove) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			// Mirrors updateClick: the row records a removal, click is cleared, and clickAt is
			// written only when positive.
			if(clickAt > 0) values.put("clickAt", clickAt);
			values.put("click", 0);
			values.put("remove", remove);
			values.put("notifyid", 0);

			db.update("message2", values, "mid = ?", new String[] { mid });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public List<MessageRecord> getPendingMessages() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<MessageRecord> result = null;
		try {
			db = this.getReadableDatabase();

			// A row is pending while any of ack, click or remove is nonzero; the INTEGER columns
			// make SQLite compare '0' as the number 0.
			cur = db.query("message2", new String[]{"mid", "channel", "recvAt", "clickAt", "ack","click","remove"}, "ack != '0' OR click != '0' OR remove != '0'", null, null, null, null);
			int rowCount = cur.getCount();
			if (rowCount > 0) {
				result = new ArrayList<>(rowCount);

				// Each MessageRecord reads the cursor's current row, so it must be built before
				// moveToNext.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					result.add(new MessageRecord(cur));
				}
			}
			return result;

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public List<PushMessage> getMessages(int skip, int limit) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<PushMessage> result = null;

		try {
			db = this.getReadableDatabase();

			PnsMessage msg = new PnsMessage();

			// Newest first; the whole table is queried and paging is done by moving the cursor,
			// not by SQL LIMIT/OFFSET.
			cur = db.query("message2", new String[] { "mid", "data", "clickAt" }, null, null, null, null, "recvAt DESC");
			int rowCount = cur.getCount();
			// When skip reaches or passes the row count, null is returned. Example: 10 rows, skip
			// 5, limit 20 gives capacity min(20, 5) = 5.
			if (rowCount > 0 && rowCount > skip) {
				result = new ArrayList<>(Math.min(limit, rowCount - skip));

				// The cursor starts before the first row, so move(skip + 1) lands on index skip;
				// skip 0 gives the first row.
				for (cur.move(skip + 1); !cur.isAfterLast(); cur.moveToNext()) {
					// One PnsMessage is refilled for each row and handed to the PushMessage
					// constructor; the stored clickAt goes into setClick.
					msg.setMid(cur.getString(0));
					msg.setData(cur.getString(1));
					msg.setClick(cur.getLong(2));
					result.add(new PushMessage(msg));

					// Stops once limit items are collected; a limit of 0 still adds one item
					// before this check.
					if (result.size() >= limit)
						break;
				}
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public List<PushMessage> getUnclickedMessages(int skip, int limit) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<PushMessage> result = null;

		try {
			db = this.getReadableDatabase();

			PnsMessage msg = new PnsMessage();

			// Selects only rows whose clickAt is 0, so rows clicked or removed without a positive
			// time also stay here.
			cur = db.query("message2", new String[] { "mid", "data" }, "clickAt = ?", new String[] { "0" }, null, null, "recvAt DESC");
			int rowCount = cur.getCount();
			if (rowCount > 0 && rowCount > skip) {
				result = new ArrayList<>(Math.min(limit, rowCount - skip));

				for (cur.move(skip + 1); !cur.isAfterLast(); cur.moveToNext()) {
					msg.setMid(cur.getString(0));
					msg.setData(cur.getString(1));
					// Click is fixed to 0 because the filter already guarantees clickAt is 0.
					msg.setClick(0L);
					result.add(new PushMessage(msg));

					if (result.size() >= limit)
						break;
				}
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public PnsMessage getMessage(String mid) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		PnsMessage result = null;

		try {
			db = this.getReadableDatabase();

			// mid is the primary key, so at most one row matches and the sort has no effect.
			cur = db.query("message2", new String[] { "mid", "channel","recvAt", "clickAt", "ack","click","remove","data" }, "mid = ?", new String[] { mid }, null, null, "recvAt DESC");
			if (cur.getCount() > 0) {
				cur.moveToFirst();

				result = new PnsMessage();
				result.setMid(cur.getString(0));
				result.setChannel(cur.getString(1));
				result.setRecvAt(cur.getLong(2));
				result.setClickAt(cur.getLong(3));
				// ack, click and remove are read as int, although the same columns are read as
				// long in MessageRecord.
				result.setAck(cur.getInt(4));
				result.setClick(cur.getInt(5));
				result.setRemove(cur.getInt(6));
				result.setData(cur.getString(7));
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public String getConfig(String key) {
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {
			db = this.getReadableDatabase();

			String result = null;

			// Returns null both for a missing key and for a stored null value.
			cur = db.query("config2", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				result = cur.getString(0);
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public Map<String, String> getAllConfig() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		Map<String, String> result = null;

		try {
			db = this.getReadableDatabase();

			cur = db.query("config2", new String[] { "key", "value" }, null, null, null, null, null);
			if (cur.getCount() > 0) {
				// The map is created only when rows exist, so an empty table yields null.
				result = new HashMap<>();

				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					result.put(cur.getString(0), cur.getString(1));
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void saveConfig(ConfigStore config) {
		// The changes map is collected from the ConfigStore before any database work; a null map
		// skips the database entirely.
		Map<String, String> changed = config.pollChanges();
		if (changed != null) {
			SQLiteDatabase db = null;
			Cursor cur = null;
			try {
				db = this.getWritableDatabase();

				for (String key : changed.keySet()) {
					// A lookup per key decides between update and insert, because insert would
					// fail on the primary key when the key already exists.
					cur = db.query("config2", new String[] { "key" }, "key = ?", new String[] { key }, null, null, null);

					String value = changed.get(key);
					// A null value means the key is deleted from config2; a non-null value is
					// written or overwritten.
					if (value != null) {
						if (cur.getCount() > 0) {
							ContentValues values = new ContentValues();
							values.put("value", value);

							db.update("config2", values, "key = ?", new String[] { key });
						}
						else {
							ContentValues values = new ContentValues();
							values.put("key", key);
							values.put("value", value);

							db.insert("config2", null, values);
						}
					}
					else {
						if (cur.getCount() > 0) {
							db.delete("config2", "key = ?", new String[] { key });
						}
					}

					// Closed at the end of each iteration because the next key's query reassigns
					// cur.
					cur.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (cur != null) cur.close();
					if (db != null) db.close();
				}
				catch (Exception ignored) {}
			}
		}
	}
	public String getTagValue(String tag) {
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {
			db = this.getReadableDatabase();

			String result = null;

			// dirty >= 0 keeps rows in state 0 or 1 and hides tags marked deleted with -1.
			cur = db.query("tag2", new String[] { "value" }, "tag = ? AND dirty >= '0'", new String[] { tag }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				result = cur.getString(0);
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public Map<String, String> getAllTags() {
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {
			db = this.getReadableDatabase();

			Map<String, String> result = null;

			// Same filter as getTagValue, so tags marked deleted are absent from the map; null
			// when no visible tags exist.
			cur = db.query("tag2", new String[] { "tag", "value" }, "dirty >= '0'", null, null, null, null);
			if (cur.getCount() > 0) {
				result = new HashMap<>();

				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					result.put(cur.getString(0), cur.getString(1));
			}

			return result;
		}
		catch (Exception ignored) {
			return null;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public List<TagRecord> getDirtyTags() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<TagRecord> result = null;

		try {
			db = this.getReadableDatabase();

			// Returns both changed (1) and deleted (-1) tags, each with its dirty_id.
			cur = db.query("tag2", new String[] { "tag", "value", "dirty", "dirty_id" }, "dirty != '0'", null, null, null, null);
			if (cur.getCount() > 0) {
				result = new ArrayList<>();

				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					result.add(new TagRecord(cur));
			}

			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void saveTag(String tag, String newValue, long dirtyId) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = this.getWritableDatabase();

			String[] argTag = new String[] { tag };

			cur = db.query("tag2", new String[] { "tag" }, "tag = ?", argTag, null, null, null);
			// Existing rows are updated and new tags inserted; either way dirty becomes 1, which
			// also revives a tag previously marked -1.
			if (cur.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put("value", newValue);
				values.put("dirty", 1);
				values.put("dirty_id", dirtyId);

				db.update("tag2", values, "tag = ?", argTag);
			}
			else {
				ContentValues values = new ContentValues();
				values.put("tag", tag);
				values.put("value", newValue);
				values.put("dirty", 1);
				values.put("dirty_id", dirtyId);

				db.insert("tag2", null, values);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (cur != null) cur.close();
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void updateTagDirtyId(String tag, long dirtyId) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			String[] args = new String[] { tag };
			ContentValues values = new ContentValues();
			values.put("dirty_id", dirtyId);

			// Only a tag still in state 1 gets the new dirty_id; clean or deleted tags are left
			// alone.
			db.update("tag2", values, "tag = ? AND dirty='1'", args);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void markTagClean(String tag) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			String[] args = new String[] { tag };
			ContentValues values = new ContentValues();
			values.put("dirty", 0);
			values.put("dirty_id", 0);

			// Resets only rows in state 1, so a tag marked -1 is not made visible again by this
			// call.
			db.update("tag2", values, "tag = ? AND dirty='1'", args);
		}
		catch (Exception ignored) {
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void markTagDeleted(String tag, long dirtyId) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			String[] args = new String[] { tag };
			ContentValues values = new ContentValues();
			values.put("dirty", -1);
			values.put("dirty_id", dirtyId);

			// Updates without a state filter, but only existing rows; a tag that was never saved
			// gets no row and stays absent.
			db.update("tag2", values, "tag = ?", args);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void deleteDeletedTag(String tag) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			// Physically removes the row only if it is still marked -1; a tag re-saved in the
			// meantime with dirty 1 survives.
			db.delete("tag2", "tag = ? AND dirty='-1'", new String[] { tag });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
	public void deleteDeletedTagsById(long dirtyId) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			// Removes every deleted tag sharing one dirty_id in a single statement. Example: tags
			// A and B marked -1 with dirtyId 7 are both removed by deleteDeletedTagsById(7), while
			// a -1 tag with dirtyId 8 stays.
			db.delete("tag2", "dirty='-1' AND dirty_id = ?", new String[] { String.valueOf(dirtyId) });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (db != null) db.close();
			}
			catch (Exception ignored) {}
		}
	}
}
