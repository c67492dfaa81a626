/*
 * Runs the library against the XMPP test server that the host starts. It covers leaving a message,
 * receiving offline messages at login, the keep-alive alarm, robot menu taps, resending a failed
 * message and parcelling a robot answer. Checks read the server's text records, the message
 * database and the shadow application's broadcasts. The host's await loop idles the main looper
 * and delivers the service starts the app requests, so every wait for a record also moves the
 * services along.
 */
package com.zaltetro.lib.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltetro.lib.KFTestBase;
import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFServiceSupervisor;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgAli;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KFXmppTest extends KFTestBase {

	private static List<KFChatEntity> history() {
		// Returns up to 20 stored rows for the test workgroup, oldest first.
		return KFMessageDatabase.getMessagesWithWorkgroup(WORKGROUP, 0, 20);
	}

	private static boolean hasRow(String content) {
		return history().stream().anyMatch(entity -> entity.getContent().equals(content));
	}

	// 登录：取离线消息（首次登录时有机器人菜单）
	private void login() throws Exception {
		// The connect start is only queued here; the polling in assertRecorded delivers it to the
		// main service.
		m_app.startService(new Intent(m_app, KFMainService.class).setAction(KFConstants.ACTION_CONNECT));
		// Waits until the server has recorded the offline purge that login performs.
		assertRecorded("offline purge");
	}

	@Test
	public void leaveMessageIsSentToTheWorkgroup() throws Exception {
		Activity leave = Robolectric.buildActivity(KFLeaveMessageActivity.class, new Intent().putExtra("workgroupname", WORKGROUP)).setup().get();
		((EditText) view(leave.getWindow().getDecorView(), "zaltetro_leavemsg_mobile_value")).setText("13800138000");
		((EditText) view(leave.getWindow().getDecorView(), "zaltetro_leavemsg_content_value")).setText("请回电");
		// The telephone reply type is sent as replytype=1.
		click(leave, "zaltetro_leavemsg_reply_type_telephone");
		click(leave, "zaltetro_leavemsg_submit_btn");
		assertRecorded("leavemessage visitor=" + username() + " workgroup=kefudemo mobile=13800138000 content=请回电 replytype=1");
		assertTrue(leave.isFinishing());
		// The leave screen finishes with a result flag telling the caller that a message was left.
		assertTrue(shadowOf(leave).getResultIntent().getBooleanExtra("ismessageleaved", false));
	}

	@Test
	public void offlineMessagesAtLoginAreStoredBroadcastNotifiedAckedAndPurged() throws Exception {
		byte[] voice = {1, 2, 3, 4};
		m_host.server.offer(username(), WORKGROUP, "agent1", "mid1", "你好");
		// The second offer is the served address of a voice file whose name carries the 12 later
		// stored as the voice length.
		m_host.server.offer(username(), WORKGROUP, "agent1", "mid2", m_host.server.putFile("voice_a_12.amr", voice));
		login();
		assertEquals(0, m_host.server.offlineCount(username()));
		// The download is saved under the voice write path with the served file's name.
		String voicePath = KFFileUtils.getVoiceWritePath("voice_a_12.amr");
		assertTrue(m_host.await(() -> new File(voicePath).exists()));
		assertArrayEquals(voice, Files.readAllBytes(new File(voicePath).toPath()));

		List<KFChatEntity> rows = history();
		// There are three rows: the two offers in order and, on this first login, the robot menu.
		assertEquals(3, rows.size());
		assertEquals("你好", rows.get(0).getContent());
		assertEquals("mid1", rows.get(0).getMsgid());
		assertEquals("agent1", rows.get(0).getAgentname());
		assertEquals(voicePath, rows.get(1).getContent());
		assertEquals("2", rows.get(1).getType());
		assertEquals("12", rows.get(1).getVoicelength());
		assertTrue(rows.get(2).getContent().startsWith("robot_message:"));
		// One received-message broadcast is sent per stored row, and each is limited to the app's
		// own package.
		assertEquals(3, shadowOf(m_app).getBroadcastIntents().stream()
				.filter(intent -> KFConstants.ACTION_XMPP_MESSAGE_RECEIVED.equals(intent.getAction())
						&& m_app.getPackageName().equals(intent.getPackage())).count());
		// The acknowledgement is matched only up to its packet id.
		assertRecorded("ackmessagereceived visitor=" + username() + " workgroup=kefudemo agentname=agent1 packetid=");
		assertTrue(m_host.await(() -> shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size() > 0));
	}

	@Test
	public void keepAliveAlarmReconnectsAndFetches() throws Exception {
		login();
		// Login starts the supervisor service, which schedules the repeating alarm.
		assertTrue(m_host.await(() -> m_host.service(KFServiceSupervisor.class) != null));
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.getIntervalMs());

		m_host.server.offer(username(), WORKGROUP, "agent1", "mid3", "还在吗");
		// Firing the alarm's pending intent by hand reconnects and fetches the message offered
		// after login.
		alarm.operation.send();
		assertTrue(m_host.await(() -> hasRow("还在吗")));

		m_host.service(KFServiceSupervisor.class).onDestroy();
		// Destroying the supervisor cancels its alarm.
		assertEquals(null, alarms.getNextScheduledAlarm());
	}

	@Test
	public void robotMenuTapsReachTheWorkgroupAndTheAnswerAppears() throws Exception {
		KFChatActivity chat = openChat();
		// On a fresh history, the only row is the robot menu.
		assertTrue(m_host.await(() -> list(chat).getCount() == 1));
		TextView menu = (TextView) view(row(chat, 0), "zaltetro_message_item_content");
		Spanned text = (Spanned) menu.getText();
		ClickableSpan[] items = text.getSpans(0, text.length(), ClickableSpan.class);

		items[3].onClick(menu); // 11:如何充值？
		assertRecorded("robotqueryanswer visitor=" + username() + " workgroup=kefudemo questionid=11");
		// The answer arrives as a new row, and the question text is stored as a row too.
		assertTrue(m_host.await(() -> hasRow("打开“我的账户”，点击“充值”，选择金额并完成支付即可。")));
		assertTrue(hasRow("如何充值？"));
		// Every robot answer broadcast is limited to the app's own package.
		assertTrue(shadowOf(m_app).getBroadcastIntents().stream()
				.filter(intent -> KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE.equals(intent.getAction()))
				.allMatch(intent -> m_app.getPackageName().equals(intent.getPackage())));

		items[0].onClick(menu); // 01:机器人为您服务
		assertRecorded("robotjoinchat visitor=");
		// Joining the robot adds its greeting and a second robot menu row.
		assertTrue(m_host.await(() -> hasRow("机器人为您服务") && history().stream().filter(e -> e.getContent().startsWith("robot_message:")).count() == 2));

		items[1].onClick(menu); // 02:转人工服务
		assertTrue(hasRow("正在为您转接人工客服…"));
		// Transferring to an agent shows a notice at once and sends a second join request; the
		// first one came from opening the chat.
		assertTrue(m_host.await(() -> m_host.server.records().stream().filter(r -> r.startsWith("joinchatsession")).count() == 2));

		items[2].onClick(menu); // 03:留言
		// The leave item opens the leave-message screen for the same workgroup.
		Intent leave = shadowOf(chat).getNextStartedActivity();
		assertEquals(KFLeaveMessageActivity.class.getName(), leave.getComponent().getClassName());
		assertEquals(WORKGROUP, leave.getStringExtra("workgroupname"));
	}

	@Test
	public void failedMessageIsResentWithItsExtensions() throws Exception {
		// Seeds the visitor's message with sendstatus 3, the failed state that shows the error
		// mark.
		insert("r1", "在吗？", 1, 3);
		KFChatActivity chat = openChat();
		view(row(chat, 0), "zaltetro_message_item_send_error").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The resent message carries the original id and body plus type, version, an empty agent
		// and a timestamp, of which only the start is matched.
		assertRecorded("message visitor=" + username() + " workgroup=kefudemo id=r1 body=在吗？ type=txt version=1.0 agent= timestamp=20");
		// The row then reaches sendstatus 2, and a freshly built row hides the error mark.
		assertTrue(m_host.await(() -> KFMessageDatabase.getMessageSendstatusWith("r1") == 2));
		assertEquals(android.view.View.GONE, view(row(chat, 0), "zaltetro_message_item_send_error").getVisibility());
	}

	@Test
	public void robotAnswerSurvivesAParcel() {
		RobotQueryAnswerBymsgAli answer = new RobotQueryAnswerBymsgAli();
		answer.setWorkgroupname(WORKGROUP);
		answer.setAnswerText("答案");
		Parcel parcel = Parcel.obtain();
		answer.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began; otherwise createFromParcel
		// would start reading at the end.
		parcel.setDataPosition(0);
		RobotQueryAnswerBymsgAli copy = RobotQueryAnswerBymsgAli.CREATOR.createFromParcel(parcel);
		assertEquals(WORKGROUP, copy.getWorkgroupname());
		assertEquals("答案", copy.getAnswerText());
	}
}
