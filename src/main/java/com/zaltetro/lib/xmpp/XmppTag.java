/*
 * Keeps one process-wide instance bound to the application context and reads the visitor nickname
 * from the shared settings preferences, falling back to the settings manager's username when no
 * nickname is stored.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.utils.KFSettingsManager;

/**
 * 访客标签：昵称
 */
public class XmppTag {

	private static XmppTag s_xmppTag;

	private Context m_context;

	private XmppTag(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized XmppTag getInstance(Context context) {
		if (s_xmppTag == null) {
			s_xmppTag = new XmppTag(context);
		}
		return s_xmppTag;
	}

	// 访客昵称，没有设置时用访客用户名
	public String getNickname() {
		return m_context.getSharedPreferences(KFSettingsManager.PREFS_NAME, Context.MODE_PRIVATE)
				.getString("nickname", KFSettingsManager.getSettingsManager(m_context).getUsername());
	}
}
