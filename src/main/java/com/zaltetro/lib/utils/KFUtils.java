/*
 * Date, screen and keyboard helpers for the chat UI. Message times are stored as "yyyy-MM-dd
 * HH:mm:ss" strings. getDate produces them, and the other helpers parse them back with a fresh
 * SimpleDateFormat on each call, since that class is not thread-safe.
 */
package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KFUtils {

	// 消息时间的存储格式
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 与上一条消息相隔超过5分钟才显示时间
	private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000;

	public static String getDate() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date());
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean showTime(String timestamp, String beforeTimestamp) {
		try {
			// Example: 10:06:00 after 10:00:00 is 360000 ms, above 300000, so true. Exactly five
			// minutes apart gives false, and an unparsable time always shows.
			return parseDate(timestamp).getTime() - parseDate(beforeTimestamp).getTime() > SHOW_TIME_INTERVAL;
		} catch (ParseException e) {
			return true;
		}
	}

	// 今天的消息显示时分，之前的显示日期
	public static String friendlyTime(String timestamp, Context context) {
		try {
			Date date = parseDate(timestamp);
			// The first ten characters are the date part, so a message from today shows only hour
			// and minute.
			boolean today = getDate().substring(0, 10).equals(timestamp.substring(0, 10));
			return new SimpleDateFormat(today ? "HH:mm" : "MM-dd HH:mm", Locale.CHINA).format(date);
		} catch (ParseException e) {
			return timestamp;
		}
	}

	public static void showSysSoftKeybord(Context context, boolean isShow) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context must be an Activity; otherwise the cast fails.
		View view = ((Activity) context).getWindow().getDecorView();
		if (isShow) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// 本应用的链接scheme，聊天中的网址经此打开
	public static String getUrlScheme(Context context) {
		return "zaltetro://" + context.getPackageName();
	}

	private static Date parseDate(String timestamp) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(timestamp);
	}
}
