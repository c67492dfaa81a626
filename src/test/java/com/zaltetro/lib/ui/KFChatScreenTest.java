/*
 * Drives the chat screens through Robolectric. It covers the centre screen's buttons, the history
 * rows the chat adapter builds for each kind of message, long-press copy and delete, and clearing.
 * It also covers the join-chat countdown with its time-out dialog, resending from a recycled row,
 * timestamp gaps, send-status marks, voice bubble width, robot menus and leave-message checks.
 * History tests seed the database before opening the chat, while adapter tests build rows straight
 * from entities. Some tests read service starts directly from the shadow application's queue.
 */
package com.zaltetro.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetro.image.KFImageLoader;
import com.zaltetro.lib.KFTestBase;
import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;
import com.zaltetro.lib.ui.activity.KFProfileActivity;
import com.zaltetro.lib.ui.activity.KFWebViewActivity;
import com.zaltetro.lib.ui.adapter.KFChatAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;
import com.zaltetro.lib.utils.KFConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KFChatScreenTest extends KFTestBase {

	/**
	 * One full join countdown is the number of ticks times the tick interval in milliseconds;
	 * idling the main looper this long lets the countdown run out.
	 */
	private static final Duration JOIN_WAIT = Duration.ofMillis(KFConstants.JOIN_CHAT_COUNTDOWN_NUM * KFConstants.JOIN_CHAT_COUNTDOWN_INTERVAL);

	private static Spanned content(View row) {
		return (Spanned) ((TextView) view(row, "zaltetro_message_item_content")).getText();
	}

	private static KFChatEntity entity(String content, int issend, int sendstatus, String voicelength, String timestamp) {
		KFChatEntity entity = new KFChatEntity();
		// The content doubles as the message id, so each row, and any resend request, can be told
		// apart by its text.
		entity.setMsgid(content);
		entity.setAgentname("agent1");
		entity.setContent(content);
		entity.setType("0");
		entity.setIssend(issend);
		entity.setSendstatus(sendstatus);
		entity.setVoicelength(voicelength);
		entity.setTimestamp(timestamp);
		return entity;
	}

	// 聊天界面上的adapter，直接给出消息行
	private static View[] rows(KFChatActivity chat, KFChatEntity... entities) {
		ArrayList<KFChatEntity> list = new ArrayList<KFChatEntity>(java.util.Arrays.asList(entities));
		// The adapter gets the entities directly, with null for its last two arguments, so these
		// rows do not depend on the database.
		KFChatAdapter adapter = new KFChatAdapter(chat, WORKGROUP, list, null, null);
		View[] views = new View[entities.length];
		for (int i = 0; i < views.length; i++) {
			// Passing no recycled view and no parent means each call inflates a fresh row.
			views[i] = adapter.getView(i, null, null);
		}
		return views;
	}

	@Test
	public void centreOpensOnlineChatAndFeedbackAndBackCloses() {
		Activity center = Robolectric.buildActivity(KFCenterActivity.class, new Intent().putExtra("workgroupname", WORKGROUP)).setup().get();
		click(center, "zaltetro_center_onlinechat");
		// Each getNextStartedActivity call takes the oldest unread start, so the two checks see
		// the chat start and then the feedback start.
		Intent chat = shadowOf(center).getNextStartedActivity();
		assertEquals(KFChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(WORKGROUP, chat.getStringExtra("workgroupname"));
		click(center, "zaltetro_center_feedback");
		Intent feedback = shadowOf(center).getNextStartedActivity();
		assertEquals(KFLeaveMessageActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(WORKGROUP, feedback.getStringExtra("workgroupname"));
		click(center, "zaltetro_titlebar_back_btn");
		assertTrue(center.isFinishing());
	}

	@Test
	public void historyShowsEveryKindOfRow() throws Exception {
		File image = new File(m_app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A real 300 by 200 PNG is written so the downloaded web image decodes to a known
			// width.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The test server serves the same bytes and returns the address that the web image row
		// points at.
		String webImage = m_host.server.putFile("web.png", Files.readAllBytes(image.toPath()));
		// The voice file is never written; instead, the media player shadow is given its duration.
		String voice = new File(m_app.getCacheDir(), "v_3.amr").getPath();
		insert("t1", "[微笑] 看 http://example.com/faq", 0, 2);
		KFMessageDatabase.insertImageMessage("i1", "", WORKGROUP, "", "", "", image.getPath(), 1, 1, 2);
		insert("w1", "<img src=\"" + webImage + "\">", 0, 2);
		KFMessageDatabase.insertVoiceMessage("v1", "", WORKGROUP, "agent1", "", "", voice, "3", 0, 1, 2);
		// Registers a 3000 ms clip for that data source so the shadow player can prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the chat creates so the last step can check that it started.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		KFChatActivity chat = openChat();
		// The four rows come in insertion order: text, local image, web image, voice.
		assertEquals(4, list(chat).getCount());

		// 文本：表情，链接，客服昵称，时间
		View text = row(chat, 0);
		// The emoticon tag turns into exactly one image span.
		assertEquals(1, content(text).getSpans(0, content(text).length(), ImageSpan.class).length);
		URLSpan link = content(text).getSpans(0, content(text).length(), URLSpan.class)[0];
		// The link is rewritten into the app's own scheme, with the original address carried as a
		// parameter.
		assertEquals("zaltetro://com.solravan.gamerepurchase/?zaltetro_uid=http://example.com/faq", link.getURL());
		assertEquals("agent1", ((TextView) view(text, "zaltetro_message_item_agentnickname")).getText().toString());
		assertEquals(View.VISIBLE, view(text, "zaltetro_message_item_timestamp_textview").getVisibility());
		link.onClick(view(text, "zaltetro_message_item_content"));
		Intent open = shadowOf(chat).getNextStartedActivity();
		// The started intent is resolved through the package manager, and the screen it resolves
		// to is the web view activity.
		assertEquals(KFWebViewActivity.class.getName(), m_app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		Activity page = Robolectric.buildActivity(KFWebViewActivity.class, open).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The web view activity loads the original address, not the rewritten one.
		assertEquals("http://example.com/faq", shadowOf(web).getLastLoadedUrl());

		// 本地图片：缩略图
		assertEquals(1, content(row(chat, 1)).getSpans(0, 1, ImageSpan.class).length);

		// 网络图片：下载后显示
		ImageView webImageView = (ImageView) view(row(chat, 2), "zaltetro_message_item_content_image");
		assertEquals(View.VISIBLE, webImageView.getVisibility());
		// Waits until the image loader has saved the download; the looper idle after it runs the
		// main-thread work that sets the 300-pixel-wide drawable.
		assertTrue(m_host.await(() -> KFImageLoader.getInstance(chat).getImageFile(webImage).exists()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, webImageView.getDrawable().getIntrinsicWidth());

		// 语音：时长，宽度，点击播放
		View voiceRow = row(chat, 3);
		TextView bubble = (TextView) view(voiceRow, "zaltetro_message_item_content_voice");
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// A 3-second clip gives a maximum width of 120, while voiceBubbleWidthIsCapped shows the
		// upper limit.
		assertEquals(120, bubble.getMaxWidth());
		assertEquals("3\"", ((TextView) view(voiceRow, "zaltetro_message_item_voice_length")).getText().toString());
		bubble.performClick();
		// Runs pending main-thread work before the captured player is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player[0].isPlaying());
	}

	@Test
	public void agentAvatarOpensProfileAndBackCloses() {
		insert("a1", "您好", 0, 2);
		KFChatActivity chat = openChat();
		// Tapping the avatar on an incoming row opens the profile screen with that row's agent
		// name.
		view(row(chat, 0), "zaltetro_message_item_header").performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(KFProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("agent1", profile.getStringExtra("agentname"));
		Activity screen = Robolectric.buildActivity(KFProfileActivity.class, profile).setup().get();
		click(screen, "zaltetro_titlebar_back_btn");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void longPressCopiesTextAndDeletesImageWithItsFile() throws Exception {
		File image = new File(m_app.getCacheDir(), "a.jpg");
		image.createNewFile();
		insert("t1", "复制我", 1, 2);
		KFMessageDatabase.insertImageMessage("i1", "", WORKGROUP, "", "", "", image.getPath(), 1, 1, 2);
		KFChatActivity chat = openChat();

		assertTrue(view(row(chat, 0), "zaltetro_message_item_content").performLongClick());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Text rows offer copy in the long-press dialog, while image rows hide it.
		assertEquals(View.VISIBLE, view(dialog.getWindow().getDecorView(), "zaltetro_dialog_copy").getVisibility());
		view(dialog.getWindow().getDecorView(), "zaltetro_dialog_copy").performClick();
		assertEquals("复制我", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		assertTrue(view(row(chat, 1), "zaltetro_message_item_content").performLongClick());
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, view(dialog.getWindow().getDecorView(), "zaltetro_dialog_copy").getVisibility());
		view(dialog.getWindow().getDecorView(), "zaltetro_dialog_delete").performClick();
		// Deleting an image row also removes its local file, and the row goes from both the list
		// and the database.
		assertFalse(image.exists());
		assertEquals(1, list(chat).getCount());
		assertEquals(1, KFMessageDatabase.getMessagesWithWorkgroup(WORKGROUP, 0, 10).size());

		// With the image row gone, the text row is now at position 0.
		assertTrue(view(row(chat, 0), "zaltetro_message_item_content").performLongClick());
		view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "zaltetro_dialog_delete").performClick();
		assertEquals(0, list(chat).getCount());
	}

	@Test
	public void clearDialogClearsTheWorkgroupsHistory() {
		insert("t1", "one", 0, 2);
		insert("t2", "two", 1, 2);
		KFChatActivity chat = openChat();
		click(chat, "zaltetro_chat_clear_btn");
		// Confirming empties both the on-screen list and the stored history.
		view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "zaltetro_dialog_clear_ok").performClick();
		assertEquals(0, list(chat).getCount());
		assertEquals(0, KFMessageDatabase.getMessagesWithWorkgroup(WORKGROUP, 0, 10).size());
	}

	/**
	 * Drains every queued service start and counts the join-chat ones. Each call therefore sees
	 * only the starts made since the previous call. None of the starts are delivered to a service.
	 */
	private int joinRequests() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(m_app).getNextStartedService()) != null) {
			count += KFConstants.ACTION_KEFU_JOIN_CHAT_SESSION.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void timeOutDialogRequestsAgainOrCancels() {
		openChat();
		// Opening the chat asks to join once and starts the countdown.
		assertEquals(1, joinRequests());
		// Letting the full countdown pass with no agent reply brings up the time-out dialog.
		shadowOf(Looper.getMainLooper()).idleFor(JOIN_WAIT);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof KFTimeOutDialog && first.isShowing());
		// Request again dismisses the dialog and sends one more join request.
		view(first.getWindow().getDecorView(), "zaltetro_dialog_request_again").performClick();
		assertFalse(first.isShowing());
		assertEquals(1, joinRequests());

		shadowOf(Looper.getMainLooper()).idleFor(JOIN_WAIT);
		Dialog second = ShadowDialog.getLatestDialog();
		// A new dialog instance after the second wait shows that the countdown restarted.
		assertNotSame(first, second);
		view(second.getWindow().getDecorView(), "zaltetro_dialog_cancel").performClick();
		// After cancel, twice the wait passes with no new dialog and no join request.
		shadowOf(Looper.getMainLooper()).idleFor(JOIN_WAIT.multipliedBy(2));
		assertSame(second, ShadowDialog.getLatestDialog());
		assertEquals(0, joinRequests());
	}

	@Test
	public void onlyAnAgentsMessageStopsTheWait() {
		openChat();
		// A message whose subject is the robot name does not stop the countdown, so the time-out
		// dialog still appears.
		m_app.sendBroadcast(new Intent(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED).putExtra("from", WORKGROUP)
				.putExtra("subject", KFConstants.ZALTETRO_ROBOT_NAME));
		shadowOf(Looper.getMainLooper()).idleFor(JOIN_WAIT);
		Dialog timeOut = ShadowDialog.getLatestDialog();
		assertTrue(timeOut instanceof KFTimeOutDialog);

		view(timeOut.getWindow().getDecorView(), "zaltetro_dialog_request_again").performClick();
		// After requesting again, a message from an agent stops the countdown, so the latest
		// dialog is still the old one.
		m_app.sendBroadcast(new Intent(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED).putExtra("from", WORKGROUP).putExtra("subject", "agent1"));
		shadowOf(Looper.getMainLooper()).idleFor(JOIN_WAIT);
		assertSame(timeOut, ShadowDialog.getLatestDialog());
	}

	@Test
	public void recycledRowResendsItsOwnMessage() {
		KFChatActivity chat = openChat();
		ArrayList<KFChatEntity> list = new ArrayList<KFChatEntity>();
		list.add(entity("first", 1, 3, null, "2026-01-01 10:00:00"));
		list.add(entity("second", 1, 3, null, "2026-01-01 10:00:01"));
		KFChatAdapter adapter = new KFChatAdapter(chat, WORKGROUP, list, null, null);
		// Row 1 is built by recycling row 0's view, so the error click must act on the entity now
		// bound to the view, not on the one the view was first built for.
		View recycled = adapter.getView(1, adapter.getView(0, null, null), null);
		view(recycled, "zaltetro_message_item_send_error").performClick();
		// Confirms the resend prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent resend;
		// Skips other service starts until the send request appears.
		while (!KFConstants.ACTION_SEND_WORKGROUP_MESSAGE.equals((resend = shadowOf(m_app).getNextStartedService()).getAction())) {
		}
		// The resend carries the recycled row's own message id.
		assertEquals("second", resend.getStringExtra("msgid"));
	}

	@Test
	public void rowTimeShowsOnlyAfterAGapFromThePreviousRow() {
		// The rows are 4 and then 6 minutes apart. The first row shows its time; the second, 4
		// minutes after it, hides its time; the third, 6 minutes after the second, shows its time
		// again as month-day hour:minute.
		View[] views = rows(openChat(), entity("a", 0, 2, null, "2026-01-01 10:00:00"),
				entity("b", 0, 2, null, "2026-01-01 10:04:00"), entity("c", 0, 2, null, "2026-01-01 10:10:00"));
		assertEquals(View.VISIBLE, view(views[0], "zaltetro_message_item_timestamp_textview").getVisibility());
		assertEquals(View.GONE, view(views[1], "zaltetro_message_item_timestamp_textview").getVisibility());
		assertEquals(View.VISIBLE, view(views[2], "zaltetro_message_item_timestamp_textview").getVisibility());
		assertEquals("01-01 10:10", ((TextView) view(views[2], "zaltetro_message_item_timestamp_textview")).getText().toString());
	}

	@Test
	public void sendStatusShowsProgressNothingOrError() {
		String now = "2026-01-01 10:00:00";
		View[] views = rows(openChat(), entity("a", 1, 1, null, now), entity("b", 1, 2, null, now), entity("c", 1, 3, null, now));
		// sendstatus 1 shows only the progress mark, 2 shows neither mark, and 3 shows only the
		// error mark.
		int[][] expected = {{View.VISIBLE, View.GONE}, {View.GONE, View.GONE}, {View.GONE, View.VISIBLE}};
		for (int i = 0; i < views.length; i++) {
			assertEquals(expected[i][0], view(views[i], "zaltetro_message_item_send_progress").getVisibility());
			assertEquals(expected[i][1], view(views[i], "zaltetro_message_item_send_error").getVisibility());
		}
	}

	@Test
	public void voiceBubbleWidthIsCapped() {
		View[] views = rows(openChat(), entity("/sdcard/a.amr", 1, 2, "9", "2026-01-01 10:00:00"));
		// A 9-second clip would be wider than allowed, so it is capped at 300, compared with 120
		// for 3 seconds in the history test.
		assertEquals(300, ((TextView) view(views[0], "zaltetro_message_item_content_voice")).getMaxWidth());
	}

	@Test
	public void robotMessageBecomesClickableItemsOrPlainText() {
		String now = "2026-01-01 10:00:00";
		// After the robot_message: prefix, lines that start with an id and a colon become
		// clickable items with the id stripped, and other lines stay plain text.
		View[] views = rows(openChat(), entity("robot_message:请选择：\n11:如何充值？\n12:忘记密码", 0, 2, null, now),
				entity("robot_message:没有问题", 0, 2, null, now));
		Spanned menu = content(views[0]);
		assertEquals("请选择：\n如何充值？\n忘记密码", menu.toString());
		ClickableSpan[] items = menu.getSpans(0, menu.length(), ClickableSpan.class);
		// Only the two id lines are clickable; the heading line is not.
		assertEquals(2, items.length);
		assertEquals("如何充值？", menu.subSequence(menu.getSpanStart(items[0]), menu.getSpanEnd(items[0])).toString());
		// A robot body with no id lines is shown as plain text without the prefix.
		assertEquals("没有问题", ((TextView) view(views[1], "zaltetro_message_item_content")).getText().toString());
	}

	@Test
	public void leaveMessageNeedsAMobileNumberAndContent() {
		// Eleven-digit numbers starting with 170, 166 and 199 pass, while numbers starting with
		// 154 or 120 fail, and so does a ten-digit number.
		assertTrue(KFLeaveMessageActivity.isMobileNO("17012345678"));
		assertTrue(KFLeaveMessageActivity.isMobileNO("16612345678"));
		assertTrue(KFLeaveMessageActivity.isMobileNO("19912345678"));
		assertFalse(KFLeaveMessageActivity.isMobileNO("15412345678"));
		assertFalse(KFLeaveMessageActivity.isMobileNO("12012345678"));
		assertFalse(KFLeaveMessageActivity.isMobileNO("1381234567"));

		Activity leave = Robolectric.buildActivity(KFLeaveMessageActivity.class, new Intent().putExtra("workgroupname", WORKGROUP)).setup().get();
		((EditText) view(leave.getWindow().getDecorView(), "zaltetro_leavemsg_content_value")).setText("内容");
		// Submitting with content but no mobile number fails the number check first.
		click(leave, "zaltetro_leavemsg_submit_btn");
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) view(leave.getWindow().getDecorView(), "zaltetro_leavemsg_mobile_value")).setText("13800138000");
		((EditText) view(leave.getWindow().getDecorView(), "zaltetro_leavemsg_content_value")).setText("  ");
		click(leave, "zaltetro_leavemsg_submit_btn");
		// A valid number with content that is only whitespace is rejected as empty.
		assertEquals("留言内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(leave.isFinishing());
		// Neither failed submit finishes the screen or starts a service.
		assertEquals(null, shadowOf(m_app).getNextStartedService());
	}
}
