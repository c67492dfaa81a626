/*
 * Opens the centre screen for workgroup kefudemo under Robolectric, clicks its online-chat view,
 * builds the chat screen from the intent that click started, waits for chat items and server
 * records, then prints both and closes the host.
 */
package com.zaltetro.start;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app in its host (Robolectric) against the server stand-in, opens the
 * customer-service centre as the embedding app would, taps 在线客服 and prints the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class KFStart {

	@Test
	public void start() throws Exception {
		KFHost host = new KFHost();
		Activity center = Robolectric.buildActivity(KFCenterActivity.class,
				new Intent().putExtra("workgroupname", "kefudemo")).setup().get();
		center.findViewById(KFResUtil.getResofR(center).getId("zaltetro_center_onlinechat")).performClick();
		// Robolectric only records started activities, so the chat screen is built by hand from
		// the centre shadow's intent, keeping the extras the centre set.
		Activity chat = Robolectric.buildActivity(KFChatActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
		final ListView list = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_chat_listview"));
		// Waits until the list has an entry and the server holds four or more records.
		host.await(() -> list.getCount() > 0 && host.server.records().size() >= 4);

		System.out.println("== chat kefudemo");
		for (int i = 0; i < list.getCount(); i++) {
			KFChatEntity entity = (KFChatEntity) list.getItemAtPosition(i);
			// Items with issend 1 print as me.
			System.out.println((entity.getIssend() == 1 ? "me" : entity.getAgentname()) + " " + entity.getTimestamp() + ": " + entity.getContent());
		}
		System.out.println("== the stand-in recorded");
		for (String record : host.server.records()) {
			System.out.println(record);
		}
		host.close();
	}
}
