/*
 * Client-side entry points for the support chat. Each call packs its arguments into an Intent
 * whose action names the request, then starts KFMainService with it. The service queues these
 * intents on one thread and turns each into a packet addressed to the named workgroup. Calls are
 * therefore asynchronous and report nothing back to the caller.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFConstants;

/**
 * 客服接口：每个请求交给KFMainService发往工作组
 */
public class KFAPIs {

	// XMPP服务器地址和端口，嵌入的app可以修改
	public static String Host = "xmpp.support-chat.example";
	/**
	 * Host and Port are read each time the service builds a new connection, so changes apply only
	 * from the next login.
	 */
	public static int Port = 5222;

	// 留言
	public static void leaveMessage(Context context, String workgroupname, String mobile, String content, String replytype) {
		context.startService(serviceIntent(context, KFConstants.ACTION_KEFU_LEAVEMESSAGE, workgroupname)
				.putExtra("mobile", mobile)
				.putExtra("content", content)
				.putExtra("replytype", replytype));
	}

	// 机器人加入会话
	public static void robotJoinChat(String workgroupname, Context context) {
		context.startService(serviceIntent(context, KFConstants.ACTION_KEFU_ROBOT_JOIN_CHAT, workgroupname));
	}

	// 请求人工客服
	public static void joinChatSession(String workgroupname, String nickname, Context context) {
		context.startService(serviceIntent(context, KFConstants.ACTION_KEFU_JOIN_CHAT_SESSION, workgroupname)
				.putExtra("nickname", nickname));
	}

	// 向机器人提问
	public static void robotQueryAnswer(String workgroupname, String questionid, Context context) {
		context.startService(serviceIntent(context, KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER, workgroupname)
				.putExtra("questionid", questionid));
	}

	// 通知服务器消息已收到
	public static void ackMessageReceived(String workgroupname, String agentname, String packetid, Context context) {
		context.startService(serviceIntent(context, KFConstants.ACTION_KEFU_ACK_MESSAGE_RECEIVED, workgroupname)
				.putExtra("agentname", agentname)
				.putExtra("packetid", packetid));
	}

	/**
	 * Every request carries the workgroup name, which the service uses to build the packet's
	 * recipient.
	 */
	private static Intent serviceIntent(Context context, String action, String workgroupname) {
		return new Intent(context, KFMainService.class).setAction(action).putExtra("workgroupname", workgroupname);
	}
}
