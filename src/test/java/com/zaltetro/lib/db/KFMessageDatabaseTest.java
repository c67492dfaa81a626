/*
 * Checks the static message store that the chat screen reads from. It covers storing text, image
 * and voice rows, changing send status, retraction and read flags, deleting and paging. It also
 * checks that rows belong to the username in the settings preferences, and that each change method
 * reports whether any row was touched.
 */
package com.zaltetro.lib.db;

import com.zaltetro.lib.KFTestBase;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.zaltetro.lib.db.KFMessageDatabase.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KFMessageDatabaseTest extends KFTestBase {

	/**
	 * Collects the content of one page that getMessagesWithWorkgroup returns for the test
	 * workgroup.
	 */
	private static List<String> contents(int fromIndex, int step) {
		List<String> contents = new ArrayList<String>();
		for (KFChatEntity entity : getMessagesWithWorkgroup(WORKGROUP, fromIndex, step)) {
			contents.add(entity.getContent());
		}
		return contents;
	}

	@Test
	public void storesAndChangesMessagesForCallers() {
		insertTextMessage("m1", "s1", WORKGROUP, "agent1", "nick", "", "hello", 0, 0, 2);
		insertImageMessage("m2", "s2", WORKGROUP, "", "", "", "/sdcard/a.png", 1, 1, 1);
		insertVoiceMessage("m3", "s3", WORKGROUP, "agent1", "nick", "", "/sdcard/a.amr", "5", 0, 0, 2);
		List<KFChatEntity> rows = getMessagesWithWorkgroup(WORKGROUP, 0, 10);
		// Rows come back oldest first, with type 0 for text, 1 for image and 2 for voice.
		assertEquals("0", rows.get(0).getType());
		assertEquals("1", rows.get(1).getType());
		assertEquals("2", rows.get(2).getType());
		assertEquals("5", rows.get(2).getVoicelength());
		assertEquals("s1", rows.get(0).getSessionid());
		// The count is two because the text and voice rows pass 0 in the read position and the
		// image row passes 1.
		assertEquals(2, getUnreadMessageCount(WORKGROUP));

		assertTrue(updateMessageSendstatus("m2", 3));
		assertEquals(3, getMessageSendstatusWith("m2"));
		assertTrue(updateMessageAsRetracted("m1"));
		// A retracted message keeps its row, but its content is replaced by a notice text.
		assertEquals("提示：消息已撤回", contents(0, 10).get(0));
		assertTrue(markMessageAsRead("m1"));
		assertEquals(1, getUnreadMessageCount(WORKGROUP));
		assertTrue(markAllAsRead(WORKGROUP));
		assertEquals(0, getUnreadMessageCount(WORKGROUP));

		assertTrue(deleteMessageWithMsgId("m3"));
		assertTrue(deleteMessageWithId(rows.get(0).getId()));
		assertEquals(1, contents(0, 10).size());
		assertTrue(clearAllMessagesWithWorkgroup(WORKGROUP));
		assertEquals(0, contents(0, 10).size());
	}

	@Test
	public void pagesBackFromTheNewestInTimeOrder() {
		for (int i = 0; i < 5; i++) {
			insert("p" + i, "t" + i, 0, 2);
		}
		// With five rows t0 to t4, offset 0 and step 2 take the two newest rows, t3 and t4, yet
		// list them oldest first. Offset 2 gives t1 and t2, offset 4 gives only t0, and offset 5
		// gives nothing.
		assertEquals(List.of("t3", "t4"), contents(0, 2));
		assertEquals(List.of("t1", "t2"), contents(2, 2));
		assertEquals(List.of("t0"), contents(4, 2));
		assertEquals(List.of(), contents(5, 2));
	}

	@Test
	public void readsAndMarksOnlyTheCurrentUsersRows() {
		String visitor = username();
		insert("a1", "mine", 0, 2);
		// Switching the stored username makes later inserts and reads use the other visitor.
		m_app.getSharedPreferences("zaltetro_settings", 0).edit().putString("username", "other").commit();
		insert("b1", "theirs", 0, 2);
		assertEquals(List.of("theirs"), contents(0, 10));
		assertEquals(1, getUnreadMessageCount(WORKGROUP));
		// This marks only the other visitor's row, so the first visitor's row below is still
		// unread.
		markAllAsRead(WORKGROUP);

		m_app.getSharedPreferences("zaltetro_settings", 0).edit().putString("username", visitor).commit();
		assertEquals(List.of("mine"), contents(0, 10));
		assertEquals(1, getUnreadMessageCount(WORKGROUP));
	}

	@Test
	public void reportsWhetherRowsWereDeleted() {
		insert("dup", "one", 0, 2);
		// Two rows may share a message id. Deleting by that id removes both, so the second delete
		// finds nothing and returns false.
		insert("dup", "two", 0, 2);
		assertTrue(deleteMessageWithMsgId("dup"));
		assertFalse(deleteMessageWithMsgId("dup"));
		assertFalse(deleteMessageWithId(12345));
		assertEquals(2, getMessageSendstatusWith("dup"));

		insert("c1", "one", 0, 2);
		insert("c2", "two", 0, 2);
		assertTrue(clearAllMessagesWithWorkgroup(WORKGROUP));
		// Clearing a workgroup that is already empty returns false.
		assertFalse(clearAllMessagesWithWorkgroup(WORKGROUP));
	}
}
