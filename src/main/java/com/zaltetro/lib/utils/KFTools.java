package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;

public class KFTools {

	// 启动服务：下载语音，系统通知
	public static void startSvcXMPPMsg(Context context, String body, String voiceurl, String workgroupname) {
		// Starts KFMainService with a received-message notice carrying the body, an optional voice
		// URL and the workgroup; the service downloads any voice file and shows a notification.
		context.startService(new Intent(context, KFMainService.class)
				.setAction(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED)
				.putExtra("body", body)
				.putExtra("voiceurl", voiceurl)
				.putExtra("workgroupname", workgroupname));
	}
}
