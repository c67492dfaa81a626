/*
 * Stores a message through KFMessageDatabase's static inserts, choosing the voice, image or text
 * insert from how the content string ends. The single instance exists so that the database object
 * is built before any static call.
 */
package com.zaltetro.lib.db;

import android.content.Context;

/**
 * 打开消息数据库，按内容类型存入收到的消息
 */
public class KFMessageHelper {

	private static KFMessageHelper s_messageHelper;

	private KFMessageHelper(Context context) {
		// KFMessageDatabase的静态方法需要先构造一个实例
		new KFMessageDatabase(context);
	}

	public static synchronized KFMessageHelper getMessageHelper(Context context) {
		if (s_messageHelper == null) {
			s_messageHelper = new KFMessageHelper(context);
		}
		return s_messageHelper;
	}

	public String addMessage(String sessionid, String msgid, String workgroupname, String agentname,
			String agentnickname, String agentavatar, String content, int issend, int isread, int sendstatus,
			String voicelength) {
		// The suffix tests are case-sensitive: "a.amr" is voice, but "a.AMR" falls through to
		// text. In the image regex, (?s) lets the dots cross line breaks, so the whole content
		// only has to end in a listed extension; "x.jpeg" is stored as an image.
		if (content.endsWith(".amr") || content.endsWith(".wav")) {
			return KFMessageDatabase.insertVoiceMessage(msgid, sessionid, workgroupname, agentname, agentnickname,
					agentavatar, content, voicelength, issend, isread, sendstatus);
		} else if (content.matches("(?s).*\\.(jpg|jpeg|png|bmp|gif)")) {
			return KFMessageDatabase.insertImageMessage(msgid, sessionid, workgroupname, agentname, agentnickname,
					agentavatar, content, issend, isread, sendstatus);
		}
		return KFMessageDatabase.insertTextMessage(msgid, sessionid, workgroupname, agentname, agentnickname,
				agentavatar, content, issend, isread, sendstatus);
	}
}
