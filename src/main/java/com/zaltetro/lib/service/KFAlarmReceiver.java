/*
 * On each alarm broadcast, starts KFMainService with ACTION_CONNECT, which logs in if needed and
 * fetches offline messages either way.
 */
package com.zaltetro.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.utils.KFConstants;

/**
 * 保活闹钟：重新连接并取离线消息
 */
public class KFAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, KFMainService.class).setAction(KFConstants.ACTION_CONNECT));
	}
}
