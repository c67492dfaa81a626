/*
 * Sets up each Robolectric test as if it ran in a fresh app process. Before every test it closes
 * and clears the library's static singletons and creates a host whose test server the library
 * connects to; after every test it destroys the services that host started and closes that server.
 * Subclasses use the helpers to seed text rows, open the chat screen, reach views by resource name
 * and wait for server records.
 */
package com.zaltetro.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.start.KFHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public abstract class KFTestBase {

	protected static final String WORKGROUP = "kefudemo";

	// Robolectric keeps the classes loaded between tests: each test starts as a fresh process
	private static final String[][] PROCESS_STATICS = {
			{"com.zaltetro.lib.db.KFDatabase", "database"},
			{"com.zaltetro.lib.db.KFMessageHelper", "s_messageHelper"},
			{"com.zaltetro.lib.utils.KFSettingsManager", "s_settingsManager"},
			{"com.zaltetro.lib.xmpp.XmppTag", "s_xmppTag"},
			{"com.zaltetro.image.KFImageLoader", "s_imageLoader"}};

	protected Application m_app;

	protected KFHost m_host;

	@Before
	public void setUpProcess() throws Exception {
		// Each entry names a class and one of its private static fields.
		for (String[] name : PROCESS_STATICS) {
			Field field = Class.forName(name[0]).getDeclaredField(name[1]);
			field.setAccessible(true);
			// A Closeable singleton is closed first so whatever the old instance holds open is
			// released before a new one is built.
			if (field.get(null) instanceof Closeable) {
				((Closeable) field.get(null)).close();
			}
			// Static fields take null as the receiver; clearing the field makes the next getter
			// build a new instance against this test's application.
			field.set(null, null);
		}
		m_app = RuntimeEnvironment.getApplication();
		m_host = new KFHost();
		// Builds the message helper singleton against the new application before the test body
		// runs.
		KFMessageHelper.getMessageHelper(m_app);
	}

	@After
	public void tearDownProcess() throws InterruptedException {
		// Destroys the services the host started and then closes its server, so the next test's
		// host starts from nothing.
		m_host.close();
	}

	protected String username() {
		return KFSettingsManager.getSettingsManager(m_app).getUsername();
	}

	/**
	 * Seeds a text row whose session id is "s" plus the message id. issend 1 marks the visitor's
	 * own message and leaves the agent name empty; any other value attributes the row to agent1.
	 * The argument before sendstatus is 0, which the database test shows counts as unread.
	 */
	protected static void insert(String msgid, String content, int issend, int sendstatus) {
		KFMessageDatabase.insertTextMessage(msgid, "s" + msgid, WORKGROUP, issend == 1 ? "" : "agent1", "", "", content, issend, 0, sendstatus);
	}

	protected static KFChatActivity openChat() {
		return Robolectric.buildActivity(KFChatActivity.class, new Intent().putExtra("workgroupname", WORKGROUP)).setup().get();
	}

	protected static ListView list(KFChatActivity chat) {
		return chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_chat_listview"));
	}

	// 第position行，如ListView所取
	protected static View row(KFChatActivity chat, int position) {
		// Asks the adapter for a new view with no recycled view, so a row can be checked even when
		// the list has not laid itself out.
		return list(chat).getAdapter().getView(position, null, list(chat));
	}

	protected static View view(View parent, String name) {
		return parent.findViewById(KFResUtil.getResofR(parent.getContext()).getId(name));
	}

	protected static void click(Activity activity, String name) {
		view(activity.getWindow().getDecorView(), name).performClick();
	}

	protected void assertRecorded(final String part) throws Exception {
		// Polls through the host until some server record contains the text; the same text is the
		// failure message.
		assertTrue(part, m_host.await(() -> m_host.server.records().stream().anyMatch(r -> r.contains(part))));
	}
}
