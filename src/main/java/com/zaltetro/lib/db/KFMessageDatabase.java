/*
 * Stores and reads chat messages in message4 for the user held in settings. Every method is static
 * and uses handles set by the constructors, so one instance must be built before any call; until
 * then database, databaseRO and m_settings are null. Inserts stamp the current username and date.
 * Workgroup queries and bulk updates filter on that username plus a workgroup, while per-message
 * updates and deletes match msgid alone. The type column holds a text code: "0" text, "1" image,
 * "2" voice.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.Collections;

public class KFMessageDatabase extends KFDatabase {
	/**
	 * Each construction reassigns this field, so the latest instance wins. The username it returns
	 * at call time scopes inserts and workgroup queries.
	 */
	private static KFSettingsManager m_settings;
	
	KFMessageDatabase(Context ctx) {
		super(ctx);
		m_settings = KFSettingsManager.getSettingsManager(ctx);
	}
	
	public static String insertTextMessage(String msgid, 
			String sessionid,
			String workgroupname,
			String agentname, 
			String agentnickname, 
			String agentavatar, 
			String content,
			int issend,
			int isread,
			int sendstatus) {
		
		return insertMessage(msgid, sessionid, workgroupname, agentname, agentnickname, agentavatar, content, "0", "0", issend, isread, sendstatus);
	}
	
	public static String insertImageMessage(String msgid, 
			String sessionid,
			String workgroupname,
			String agentname, 
			String agentnickname, 
			String agentavatar, 
			String content,
			int issend,
			int isread,
			int sendstatus) {
		
		return insertMessage(msgid, sessionid, workgroupname, agentname, agentnickname, agentavatar, content, "1", "0", issend, isread, sendstatus);
	}
	
	public static String insertVoiceMessage(String msgid, 
			String sessionid,
			String workgroupname,
			String agentname, 
			String agentnickname, 
			String agentavatar, 
			String content,
			String voicelength,
			int issend,
			int isread,
			int sendstatus) {
		
		// Only voice messages carry a caller-given length; the text and image helpers pass "0".
		return insertMessage(msgid, sessionid, workgroupname, agentname, agentnickname, agentavatar, content, "2", voicelength, issend, isread, sendstatus);
	}
	
	// 更新消息sendstatus
	public static boolean updateMessageSendstatus(String msgid, int sendstatus) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("sendstatus", sendstatus);
		// True when at least one row matched. String.valueOf turns a null msgid into the text
		// "null", so that msgid matches only rows whose msgid is literally "null".
		return (database.update(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, contentValues, "msgid = ?", new String[]{String.valueOf(msgid)}) > 0);
	}
	
	// 消息撤回
	public static boolean updateMessageAsRetracted(String msgid) {
		ContentValues contentValues = new ContentValues();
		// Only content is replaced by the fixed notice text; type and every other column keep
		// their values.
		contentValues.put("content", "提示：消息已撤回");
		return (database.update(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, contentValues, "msgid = ?", new String[]{String.valueOf(msgid)}) > 0);
	}
	
	// 删除消息
	public static boolean deleteMessageWithId(int id) {
		int ret = database.delete(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, "_id = "+id, null);

		// Because _id is the primary key, at most one row can match. True means that row existed
		// and was removed.
		return (ret == 1);
	}
	
	// 删除消息
	public static boolean deleteMessageWithMsgId(String msgid) {
		// If several rows share this msgid, all are deleted.
		int ret = database.delete(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, "msgid = ?", new String[]{String.valueOf(msgid)});
		
		return (ret > 0);
	}
	
	// 清空消息记录
	public static boolean clearAllMessagesWithWorkgroup(String workgroup) {
		// Removes only the current user's rows for this workgroup. Returns false when nothing
		// matched.
		int ret = database.delete(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, "username = ? and workgroupname = ?", new String[]{String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)});
		
		return (ret > 0);
	}
	
	public static int getUnreadMessageCount(String workgroup) {
		// Counts by fetching matching _id rows and reading the cursor size rather than running
		// COUNT(*).
		Cursor cur = databaseRO.query(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, new String[]{"_id"}, "username = ? and workgroupname = ? and isread = 0", new String[]{String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)}, null, null, null);
		
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	public static int getMessageSendstatusWith(String msgid) {
		Cursor cur = databaseRO.query(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, new String[]{"sendstatus"}, "msgid = ?", new String[]{String.valueOf(msgid)}, null, null, null);
		// 2 is returned when no row has this msgid. With duplicate msgids, the first row the query
		// returns decides the result.
		int sendstatus = 2;
		if(cur.moveToFirst()) {
			sendstatus = cur.getInt(cur.getColumnIndex("sendstatus"));
		}
		
		cur.close();
		return sendstatus;
	}
	
	public static boolean markAllAsRead(String workgroup) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("isread", 1);
		// update returns the number of affected rows, never -1. So this returns true even when no
		// row matched, unlike markMessageAsRead.
		return (database.update(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, contentValues, "username = ? and workgroupname = ?", new String[]{String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)}) != -1);
	}
	
	public static boolean markMessageAsRead(String msgid) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("isread", 1);
		return (database.update(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, contentValues, "msgid = ?", new String[]{String.valueOf(msgid)}) > 0);
	}
	
	/**
	 * @param workgroup 工作组名称
	 * @param fromIndex 从第几行开始读
	 * @param step 从fromIndex开始，读几行
	 * @return 排序后的消息列表
	 */
	public static ArrayList<KFChatEntity> getMessagesWithWorkgroup(String workgroup, int fromIndex, int step) {
		ArrayList<KFChatEntity> list = new ArrayList<KFChatEntity>();
		String orderBy = "_id desc";
		// SQLite's "offset,count" form. Because rows are ordered by _id descending, fromIndex 20
		// and step 10 skip the 20 newest rows and return the next 10.
		String limit = "" + fromIndex + "," + step;
		
		Cursor cur = databaseRO.query(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, 
				new String[]{"_id", "msgid", "sessionid", "username", "workgroupname", "agentname", "agentnickname", "agentavatar", "content", "type", "voicelength", "issend", "isread", "timestamp", "sendstatus"},
				"username = ? and workgroupname = ?", new String[]{String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)}, null, null, orderBy, limit);
		
		int rowCount = cur.getCount();

		// With no matching rows, rowCount is 0 and the loop never reads the cursor, so the
		// unchecked moveToFirst result does no harm.
		cur.moveToFirst();
		for (int position = 0; position < rowCount; position++) {

			KFChatEntity entity = new KFChatEntity();
			// These indexes follow the projection order in the query above, not the table's column
			// order. Adding a column means updating both lists.
			int id = cur.getInt(0);
			String msgid = cur.getString(1); 
			String sessionid = cur.getString(2); 
			String username = cur.getString(3); 
			String workgroupname = cur.getString(4); 
			String agentname = cur.getString(5);
			String agentnickname = cur.getString(6); 
			String agentavatar = cur.getString(7); 
			String content = cur.getString(8); 
			String type = cur.getString(9); 
			String voicelength = cur.getString(10); 
			int issend = cur.getInt(11); 
			int isread = cur.getInt(12); 
			String timestamp = cur.getString(13); 
			int sendstatus = cur.getInt(14); 
			
			entity.setId(id);
			entity.setMsgid(msgid);
			entity.setSessionid(sessionid);
			entity.setUsername(username);
			entity.setWorkgroupname(workgroupname);
			entity.setAgentname(agentname);
			entity.setAgentnickname(agentnickname);
			entity.setAgentavatar(agentavatar);
			entity.setContent(content);
			entity.setType(type);
			entity.setVoicelength(voicelength);
			entity.setIssend(issend);
			entity.setIsread(isread);
			entity.setTimestamp(timestamp);
			entity.setSendstatus(sendstatus);
			
			list.add(entity);
			cur.moveToNext();
		}

		cur.close();
		// 消息时间升序排序
		Collections.sort(list);
		return list;
	}
	
	
	private static String insertMessage(String msgid, 
			String sessionid,
			String workgroupname,
			String agentname, 
			String agentnickname, 
			String agentavatar, 
			String content,
			String type,
			String voicelength,
			int issend,
			int isread,
			int sendstatus) {
		
		ContentValues messageContentValues = composeContentValues(msgid, sessionid, workgroupname, agentname, agentnickname, agentavatar, content, type, voicelength, issend, isread, sendstatus);
		// Returns the caller's msgid, not the new row id. The result of insert is not checked.
		database.insert(KFDatabaseOpenHelper.MESSAGE_TABLE_NAME4, null, messageContentValues);
		return msgid;
	}
	
	private static ContentValues composeContentValues(String msgid, 
			String sessionid,
			String workgroupname,
			String agentname, 
			String agentnickname, 
			String agentavatar, 
			String content,
			String type,
			String voicelength,
			int issend,
			int isread,
			int sendstatus) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("msgid", msgid);
		contentValues.put("sessionid", sessionid);
		// Username comes from settings rather than a parameter, so a row belongs to whoever is
		// logged in at insert time.
		contentValues.put("username", m_settings.getUsername()); 
		contentValues.put("workgroupname", workgroupname);
		contentValues.put("agentname", agentname);
		contentValues.put("agentnickname", agentnickname);
		contentValues.put("agentavatar", agentavatar);
		contentValues.put("content", content);
		contentValues.put("type", type);
		contentValues.put("voicelength", voicelength);
		contentValues.put("issend", issend);
		contentValues.put("isread", isread);
		// The timestamp is taken at insert time from KFUtils.getDate, not supplied by the caller.
		contentValues.put("timestamp", KFUtils.getDate());
		contentValues.put("sendstatus", sendstatus);
		
		return contentValues;
	}
}
