/*
 * Keeps local settings in one private SharedPreferences file, reached through a single instance.
 * It creates and stores a random visitor username on first use. It also reads per-agent nickname
 * and avatar entries keyed by agent name.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本地设置：访客用户名，客服昵称和头像
 */
public class KFSettingsManager {

	public static final String PREFS_NAME = "zaltetro_settings";

	private static KFSettingsManager s_settingsManager;

	private SharedPreferences m_preferences;

	private KFSettingsManager(Context context) {
		// The application context is used so the singleton does not hold on to an activity.
		m_preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized KFSettingsManager getSettingsManager(Context context) {
		if (s_settingsManager == null) {
			s_settingsManager = new KFSettingsManager(context);
		}
		return s_settingsManager;
	}

	// 访客用户名，第一次使用时生成并保存
	public synchronized String getUsername() {
		// The method is synchronized, so two threads on first use cannot each generate and store a
		// different name.
		String username = m_preferences.getString("username", null);
		if (username == null) {
			// The VISITOR prefix is followed by 16 hex characters from a UUID with its dashes
			// removed; commit writes the value before returning.
			username = KFConstants.VISITOR + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			m_preferences.edit().putString("username", username).commit();
		}
		return username;
	}

	// 客服昵称，没有时用客服名
	public String getAgentnickname(String agentname) {
		// The key is "agentnickname_" plus the agent name; the name itself is the fallback.
		return m_preferences.getString("agentnickname_" + agentname, agentname);
	}

	// 客服头像url，没有时为null
	public String getAgentavatar(String agentname) {
		return m_preferences.getString("agentavatar_" + agentname, null);
	}
}
