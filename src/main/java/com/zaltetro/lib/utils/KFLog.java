/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.zaltetro.lib.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class KFLog {

	private static final String TAG = "zaltetro";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
