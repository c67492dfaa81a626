/*
 * Keeps one XMPP session for the visitor and turns incoming intents into packets or notifications.
 * onStartCommand only queues each intent on a single-thread executor. Logins, sends and downloads
 * therefore run one at a time, in arrival order, off the main thread, and m_connection is touched
 * only there. Every request except received-message notices first calls connect(), which logs in
 * when there is no authenticated session. Send outcomes for chat messages are written back to the
 * database and broadcast to the chat screen.
 */
package com.zaltetro.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppOfflineMessages;
import com.zaltetro.lib.xmpp.iq.Msgagent;
import com.zaltetro.lib.xmpp.iq.Msgtimestamp;
import com.zaltetro.lib.xmpp.iq.Msgtype;
import com.zaltetro.lib.xmpp.iq.Msgversion;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgAli;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgAliPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgAliProvider;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 客服主服务：保持与XMPP服务器的连接，把各请求发往工作组
 */
public class KFMainService extends Service {

	// 机器人回答IQ的元素名
	public static final String ROBOT_ANSWER_ELEMENT = "robotanswer";

	/**
	 * Sent in a Msgversion extension on every chat message.
	 */
	private static final String MSG_VERSION = "1.0";

	// 消息类型：0文本，1图片，2语音
	private static final String[] MSG_TYPES = {KFConstants.MSG_TYPE_TXT, KFConstants.MSG_TYPE_IMG, KFConstants.MSG_TYPE_VOICE};

	// 收到消息后持有唤醒锁的时长
	private static final long WAKELOCK_TIMEOUT = 10 * 1000;

	/**
	 * One fixed id, so each new message notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Static so that maybeAquireWakelock works without the instance. It is set in onCreate and
	 * cleared in onDestroy, so it is null while the service is not running.
	 */
	private static PowerManager.WakeLock s_wakeLock;

	/**
	 * Null until the first successful login; it is replaced only after a later login succeeds.
	 */
	private XMPPConnection m_connection;

	// 网络操作在此线程中依次执行
	private ExecutorService m_executor = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		s_wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "zaltetro:message");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				handleIntent(intent);
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed, and such
		// restarts deliver a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		s_wakeLock = null;
		// The disconnect is queued rather than done here, so it runs on the executor thread after
		// any pending requests.
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				if (m_connection != null) {
					m_connection.disconnect();
				}
			}
		});
		// shutdown still runs the queued tasks, including the disconnect, but refuses new ones.
		m_executor.shutdown();
		super.onDestroy();
	}

	// 服务运行时，收到消息后短暂持有唤醒锁
	public static void maybeAquireWakelock() {
		// The local copy means onDestroy clearing the field between the null check and acquire
		// cannot cause a NullPointerException.
		PowerManager.WakeLock wakeLock = s_wakeLock;
		if (wakeLock != null) {
			// The timed acquire releases itself after ten seconds, so no release call is needed.
			wakeLock.acquire(WAKELOCK_TIMEOUT);
		}
	}

	private void handleIntent(Intent intent) {
		// 被系统重建时intent为null，只重新连接
		String action = intent == null ? KFConstants.ACTION_CONNECT : intent.getAction();
		try {
			// Received-message notices need no XMPP session, so they return before connect().
			if (KFConstants.ACTION_XMPP_MESSAGE_RECEIVED.equals(action)) {
				notifyMessage(intent);
				return;
			}
			// connect() returns false when already logged in; a connect request then still polls
			// offline messages, because a fresh login has already fetched them inside connect().
			// If the login throws, the catch below drops the request.
			if (!connect() && KFConstants.ACTION_CONNECT.equals(action)) {
				XmppOfflineMessages.handleOfflineMessages(m_connection, this);
			}
			// A sticky restart has no extras, so there is nothing to send after connecting.
			if (intent == null) {
				return;
			}
			// The recipient is the workgroup name joined to the server's service name with "@".
			String to = intent.getStringExtra("workgroupname") + "@" + m_connection.getServiceName();
			String workgroupNamespace = KFConstants.ZALTETRO_WORKGROUP_NAMESPACE;
			String robotNamespace = KFConstants.ZALTETRO_ROBOT_NAMESPACE;
			if (KFConstants.ACTION_KEFU_LEAVEMESSAGE.equals(action)) {
				sendRequest(to, "leavemessage", workgroupNamespace, "mobile", intent.getStringExtra("mobile"),
						"content", intent.getStringExtra("content"), "replytype", intent.getStringExtra("replytype"));
			} else if (KFConstants.ACTION_KEFU_ROBOT_JOIN_CHAT.equals(action)) {
				sendRequest(to, "robotjoinchat", robotNamespace);
			} else if (KFConstants.ACTION_KEFU_JOIN_CHAT_SESSION.equals(action)) {
				sendRequest(to, "joinchatsession", workgroupNamespace, "nickname", intent.getStringExtra("nickname"));
			} else if (KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER.equals(action)) {
				sendRequest(to, "robotqueryanswer", robotNamespace, "questionid", intent.getStringExtra("questionid"));
			} else if (KFConstants.ACTION_KEFU_ACK_MESSAGE_RECEIVED.equals(action)) {
				sendRequest(to, "ackmessagereceived", workgroupNamespace, "agentname", intent.getStringExtra("agentname"),
						"packetid", intent.getStringExtra("packetid"));
			} else if (KFConstants.ACTION_SEND_WORKGROUP_MESSAGE.equals(action)) {
				sendWorkgroupMessage(to, intent);
			}
		} catch (Exception e) {
			// Only chat-message sends are marked with status 3, so the chat screen can show the
			// failure; other requests are just logged. The intent is non-null in that branch
			// because the action came from it.
			KFLog.d(action + " failed: " + e);
			if (KFConstants.ACTION_SEND_WORKGROUP_MESSAGE.equals(action)) {
				reportSendStatus(intent.getStringExtra("msgid"), 3);
			}
		}
	}

	// 未登录时连接并登录，新登录时返回true
	private boolean connect() throws XMPPException {
		if (m_connection != null && m_connection.isAuthenticated()) {
			return false;
		}
		// The third argument is the service name, so recipients are built on the host name as
		// well.
		ConnectionConfiguration config = new ConnectionConfiguration(KFAPIs.Host, KFAPIs.Port, KFAPIs.Host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// 不发送上线状态，服务器为访客保留离线消息
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		String username = KFSettingsManager.getSettingsManager(this).getUsername();
		// On a failed login, the new socket is closed and m_connection keeps its previous value.
		try {
			connection.login(username, username, KFConstants.RESOURCE);
		} catch (XMPPException e) {
			connection.disconnect();
			throw e;
		}
		m_connection = connection;

		// Done after each new login, because the packet listener belongs to this connection
		// object.
		ProviderManager.getInstance().addIQProvider(ROBOT_ANSWER_ELEMENT, KFConstants.ZALTETRO_ROBOT_NAMESPACE,
				new RobotQueryAnswerBymsgAliProvider());
		connection.addPacketListener(new RobotQueryAnswerBymsgAliPacketListener(this),
				new PacketTypeFilter(RobotQueryAnswerBymsgAli.class));
		XmppOfflineMessages.handleOfflineMessages(connection, this);
		startService(new Intent(this, KFServiceSupervisor.class));
		return true;
	}

	// 发送一个请求IQ，参数作为属性
	private void sendRequest(String to, final String element, final String namespace, final String... attributes) {
		// Attributes are name/value pairs and need an even count; an odd count throws when the IQ
		// is serialized. Example: element "joinchatsession" with "nickname", "A&B" yields
		// <joinchatsession xmlns="..." nickname="A&amp;B"/>, with values escaped for XML.
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				StringBuilder xml = new StringBuilder("<").append(element).append(" xmlns=\"").append(namespace).append('"');
				for (int i = 0; i < attributes.length; i += 2) {
					xml.append(' ').append(attributes[i]).append("=\"").append(StringUtils.escapeForXML(attributes[i + 1])).append('"');
				}
				return xml.append("/>").toString();
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(to);
		m_connection.sendPacket(iq);
	}

	// 发送聊天消息，带上消息类型、版本、客服和时间
	private void sendWorkgroupMessage(String to, Intent intent) {
		Message message = new Message(to, Message.Type.chat);
		// The local msgid is used as the packet id, so the status update below matches the stored
		// record.
		message.setPacketID(intent.getStringExtra("msgid"));
		message.setBody(intent.getStringExtra("content"));
		// For example, type "1" selects MSG_TYPES[1]. A non-number or out-of-range value throws,
		// and handleIntent then records status 3.
		message.addExtension(new Msgtype(MSG_TYPES[Integer.parseInt(intent.getStringExtra("type"))]));
		message.addExtension(new Msgversion(MSG_VERSION));
		message.addExtension(new Msgagent(intent.getStringExtra("agentname")));
		message.addExtension(new Msgtimestamp(KFUtils.getDate()));
		m_connection.sendPacket(message);
		// Status 2 is recorded once sendPacket returns without throwing.
		reportSendStatus(message.getPacketID(), 2);
	}

	// 记录发送结果并通知聊天界面
	private void reportSendStatus(String msgid, int sendstatus) {
		// Called for its side effect: it ensures KFMessageDatabase has been constructed before the
		// static update.
		KFMessageHelper.getMessageHelper(this);
		KFMessageDatabase.updateMessageSendstatus(msgid, sendstatus);
		// KFChatActivity listens for this action and reloads its list.
		sendBroadcast(new Intent(KFConstants.ACTION_BROADCAST_STATUS).putExtra("msgid", msgid).putExtra("sendstatus", sendstatus));
	}

	// 下载语音到本地路径，发出系统通知
	private void notifyMessage(Intent intent) throws IOException {
		String body = intent.getStringExtra("body");
		String voiceurl = intent.getStringExtra("voiceurl");
		// For voice messages, body holds the local path the file is written to. A failed download
		// throws before the notification is shown.
		if (voiceurl != null && voiceurl.length() > 0) {
			KFFileUtils.download(voiceurl, new File(body));
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(intent.getStringExtra("workgroupname"))
				.setContentText(body)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
