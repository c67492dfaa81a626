/*
 * Looks up resource ids by name and type in the package of the given context. Each lookup returns
 * 0 when no resource of that type has the name.
 */
package com.zaltetro.lib.utils;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class KFResUtil {

	private Context m_context;

	private KFResUtil(Context context) {
		m_context = context;
	}

	/**
	 * Returns a new wrapper on each call; nothing is cached.
	 */
	public static KFResUtil getResofR(Context context) {
		return new KFResUtil(context);
	}

	public int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public int getId(String name) {
		return getIdentifier(name, "id");
	}

	public int getString(String name) {
		return getIdentifier(name, "string");
	}

	public int getDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	private int getIdentifier(String name, String type) {
		return m_context.getResources().getIdentifier(name, type, m_context.getPackageName());
	}
}
