/*
 * Chat screen for the workgroup named in the launching intent. It shows the latest page of stored
 * messages for that workgroup and reloads them on message-received and send-status broadcasts.
 * Robot answers arriving by broadcast are first stored as local text messages. On creation it asks
 * the service to join a chat session and arms a timer that shows a timeout dialog unless an
 * agent's message cancels it. Public methods act on m_messages by list index, in the same order
 * the adapter shows.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.adapter.KFChatAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFClearMsgDialog;
import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgAli;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * @ClassName: KFChatActivity
 * @Description: 在线客服会话
 */

public class KFChatActivity extends Activity implements View.OnClickListener {

	// 每页显示的消息条数
	private static final int PAGE_SIZE = 20;

	// 表情面板
	public RelativeLayout m_emotionViewRelativeLayout;

	// 更多功能面板
	public LinearLayout m_plusViewLinearLayout;

	private ListView m_messageListView;

	private KFChatAdapter m_chatAdapter;

	/**
	 * The same list object is handed to the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged. Assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<KFChatEntity> m_messages = new ArrayList<KFChatEntity>();

	private String m_workgroupName;

	/**
	 * Created on the main thread, so the timeout dialog is shown there.
	 */
	private Handler m_handler = new Handler();

	// 等待客服接入超时
	private Runnable m_timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			new KFTimeOutDialog(KFChatActivity.this).show();
		}
	};

	/**
	 * Posted work from this receiver runs on the main thread; any broadcast other than a robot
	 * answer ends in a full reload.
	 */
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE.equals(intent.getAction())) {
				// 机器人的回答
				RobotQueryAnswerBymsgAli robot = intent.getParcelableExtra("robot");
				// Answers for another workgroup are ignored. appendMessage stores and reloads,
				// hence the early return.
				if (m_workgroupName.equals(robot.getWorkgroupname())) {
					appendMessage(robot.getAnswerText(), false);
				}
				return;
			}
			// 本工作组客服的消息：客服已接入
			if (KFConstants.ACTION_XMPP_MESSAGE_RECEIVED.equals(intent.getAction())
					&& m_workgroupName.equals(intent.getStringExtra("from"))
					&& !KFConstants.ZALTETRO_ROBOT_NAME.equals(intent.getStringExtra("subject"))) {
				cancelRequest();
			}
			// Reached for received messages and send-status broadcasts alike.
			loadMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfchat"));

		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_chat_clear_btn")).setOnClickListener(this);
		m_emotionViewRelativeLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_chat_emotion_view"));
		m_plusViewLinearLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_chat_plus_view"));
		m_messageListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_chat_listview"));

		m_workgroupName = getIntent().getStringExtra("workgroupname");
		// Built before loadMessages so that the static KFMessageDatabase calls have a database.
		KFMessageHelper.getMessageHelper(this);
		m_chatAdapter = new KFChatAdapter(this, m_workgroupName, m_messages,
				getIntent().getStringExtra("kefuavatarurl"), getIntent().getStringExtra("useravatarurl"));
		m_messageListView.setAdapter(m_chatAdapter);
		loadMessages();

		IntentFilter filter = new IntentFilter(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED);
		filter.addAction(KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE);
		filter.addAction(KFConstants.ACTION_BROADCAST_STATUS);
		// Registered after the first load and unregistered in onDestroy.
		registerReceiver(m_receiver, filter);

		// 请求客服接入
		requestAgain();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_receiver);
		// Stops the pending timeout so no dialog appears for a finished activity.
		cancelRequest();
		m_chatAdapter.releaseMediaPlayer();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		} else if (id == KFResUtil.getResofR(this).getId("zaltetro_chat_clear_btn")) {
			new KFClearMsgDialog(this).show();
		}
	}

	// 读取最新一页消息
	private void loadMessages() {
		// Replaces the whole list with what the database returns for this workgroup with arguments
		// 0 and PAGE_SIZE.
		m_messages.clear();
		m_messages.addAll(KFMessageDatabase.getMessagesWithWorkgroup(m_workgroupName, 0, PAGE_SIZE));
		m_chatAdapter.notifyDataSetChanged();
		// Scrolls to the last loaded entry.
		m_messageListView.setSelection(m_messages.size() - 1);
	}

	// 添加一条文本消息，isSend为false时是机器人的消息
	public void appendMessage(String text, boolean isSend) {
		// Uses a fresh random msgid and an empty session id. Outgoing text gets issend 1 and no
		// agent; robot text gets issend 0 and the robot's name. Both are stored as read with
		// sendstatus 2, the value the service records after a send.
		KFMessageDatabase.insertTextMessage(UUID.randomUUID().toString(), "", m_workgroupName,
				isSend ? "" : KFConstants.ZALTETRO_ROBOT_NAME, "", "", text, isSend ? 1 : 0, 1, 2);
		loadMessages();
	}

	// 重新发送消息
	public void sendMessage(String content, String msgid, String sessionid, String type) {
		// Status 1 is set and shown before the service is asked to send; the service later writes
		// 2 or 3.
		KFMessageDatabase.updateMessageSendstatus(msgid, 1);
		loadMessages();
		// 发给最近一条消息的客服
		String agentname = "";
		// The loop keeps overwriting, so the agent of the last received entry in list order wins.
		// With no received message, the name stays empty.
		for (KFChatEntity entity : m_messages) {
			if (entity.getIssend() == 0) {
				agentname = entity.getAgentname();
			}
		}
		startService(new Intent(this, KFMainService.class).setAction(KFConstants.ACTION_SEND_WORKGROUP_MESSAGE)
				.putExtra("workgroupname", m_workgroupName).putExtra("content", content).putExtra("msgid", msgid)
				.putExtra("sessionid", sessionid).putExtra("type", type).putExtra("agentname", agentname));
	}

	// 复制消息
	public void copyMsgRecord(int index) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The index must be valid in the list as currently loaded.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, m_messages.get(index).getContent()));
	}

	// 删除文本消息
	public void deleleMsgRecord(int index) {
		// Removes the entry from the shown list and from the database by row id, without
		// reloading.
		KFMessageDatabase.deleteMessageWithId(m_messages.remove(index).getId());
		m_chatAdapter.notifyDataSetChanged();
	}

	// 删除图片或语音消息，及其本地文件
	public void deleteImageAmrMsgRecord(int index) {
		// For image and voice entries, the content is a local file path. The delete result is not
		// checked, so the record is removed either way.
		new File(m_messages.get(index).getContent()).delete();
		deleleMsgRecord(index);
	}

	// 清空消息记录
	public void clearMsgRecords() {
		// The database and the in-memory list are both cleared, so the screen empties without a
		// reload.
		KFMessageDatabase.clearAllMessagesWithWorkgroup(m_workgroupName);
		m_messages.clear();
		m_chatAdapter.notifyDataSetChanged();
	}

	// 去留言
	public void goLeaveMessage() {
		startActivity(new Intent(this, KFLeaveMessageActivity.class).putExtra("workgroupname", m_workgroupName));
	}

	// 请求客服接入，重新开始计时
	public void requestAgain() {
		KFAPIs.joinChatSession(m_workgroupName, XmppTag.getInstance(this).getNickname(), this);
		// Removing first makes repeated calls restart the countdown instead of stacking dialogs.
		m_handler.removeCallbacks(m_timeOutRunnable);
		// The delay in milliseconds is the countdown count times its interval.
		m_handler.postDelayed(m_timeOutRunnable,
				KFConstants.JOIN_CHAT_COUNTDOWN_NUM * KFConstants.JOIN_CHAT_COUNTDOWN_INTERVAL);
	}

	// 停止等待客服接入
	public void cancelRequest() {
		m_handler.removeCallbacks(m_timeOutRunnable);
	}
}
