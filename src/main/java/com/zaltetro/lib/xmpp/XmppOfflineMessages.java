/*
 * Drains the messages the XMPP server stored while this client was offline and handles each one
 * like a live chat message. Each message is stored in the local message database and broadcast
 * only to this app. The code then asks for a wakelock, starts the notification service and
 * acknowledges receipt to the server. A body that is an http URL ending in .amr or .wav is treated
 * as a voice message. For such a message the body becomes a local file path and the duration is
 * taken from the file name. The server's offline store is cleared only after the loop finishes.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;

import java.util.Iterator;

public class XmppOfflineMessages {
    
    /**
     * Overwritten on every call and read for the settings lookups, so it holds the context of the
     * most recent call.
     */
    private static Context m_context = null;

    public static void handleOfflineMessages(XMPPConnection xmpp, Context context) throws XMPPException 
	{
        m_context = context;
		
		KFLog.d("Begin retrival of offline messages from server");
		
		OfflineMessageManager offlineMessageManager = 
				new OfflineMessageManager(xmpp);
		Iterator<Message> it = offlineMessageManager
				.getMessages();
		// An empty store only logs here; the loop is skipped and deleteMessages still runs.
		if(!it.hasNext())
		{
			KFLog.d("No offline messages found on server");
		}

		while (it.hasNext())
		{
			Message message = it.next();
			
			// "0" stays the length for text messages; only voice messages overwrite it.
			String voicelength = "0";
			String sessionid = message.getPacketID();
			String workgroupname= StringUtils.parseName(message.getFrom());
			String agentname = message.getSubject();
			String messagebody = message.getBody();
			String voiceurl = "";

			// Example: a body ending in "/rec_12.amr" gives file name "rec_12.amr", body set to
			// its local write path, and voicelength "12".
			if (messagebody != null && messagebody.trim().startsWith("http")
                                          && (messagebody.trim().endsWith(".amr") || messagebody.trim().endsWith(".wav")))
			{
				// Keeps the remote URL for the broadcast and notification, because messagebody is
				// replaced with the local path below.
				voiceurl = messagebody; //备份一下亲
				
				//文件名
				String[] urlParts = messagebody.split("/");
				String voicefilename = "";
				if (urlParts.length > 0)
				{
					voicefilename = urlParts[urlParts.length-1];
				}
				messagebody = KFFileUtils.getVoiceWritePath(voicefilename);
				
				//时长
				String[] nameParts = voicefilename.split("_");
				if (nameParts.length > 0)
				{
					voicelength = nameParts[nameParts.length-1];
					// Strips the extension after the last underscore; a name without an underscore
					// such as "rec.amr" yields "rec".
					voicelength = voicelength.substring(0, voicelength.lastIndexOf(".")); 
				}
				
				KFLog.d(voiceurl + ":" + messagebody + ":" + voicelength);
			}

			KFLog.d("content:" + messagebody);
			
			// 取出消息的msgid
			String msgID = "";
			// msgID stays empty when the message has no extinfo extension in the given namespace.
			DefaultPacketExtension extinfoPacket = (DefaultPacketExtension) message
					.getExtension("extinfo",
							KFConstants.ZALTETRO_EXTINFO_NAMESPACE);
			if (extinfoPacket != null)
			{
				msgID = extinfoPacket.getValue("msgid");
			}
			
            // 将收到的消息放入sqlite数据库
            KFMessageHelper.getMessageHelper(context).addMessage(sessionid, msgID, workgroupname, agentname, 
                                                                 KFSettingsManager.getSettingsManager(m_context).getAgentnickname(agentname), 
                                                                 KFSettingsManager.getSettingsManager(m_context).getAgentavatar(agentname), 
                                                                 messagebody, 0, 0, 2, voicelength);
			
			// 创建接收消息广播
			Intent intent = new Intent(
					KFConstants.ACTION_XMPP_MESSAGE_RECEIVED);
			intent.putExtra("type",
					"chat");
			intent.putExtra("msgid", msgID);
			intent.putExtra("sessionid",
					sessionid);
			intent.putExtra("body", messagebody);
			intent.putExtra("voiceurl",
					voiceurl);
			intent.putExtra("from", workgroupname);// 客服组id
			intent.putExtra("subject", agentname);// 显示客服名称
			intent.putExtra("thread",
					message.getThread());
            intent.putExtra("voicelength",
                            voicelength);
            
			// 发送广播，只发给本应用
			intent.setPackage(context.getPackageName());
			// Receivers get the local path in "body" and the remote address in "voiceurl", which
			// is empty for text messages.
			context.sendBroadcast(intent);

			// 获取唤醒锁
			KFMainService.maybeAquireWakelock();

			// 启动服务：系统通知
			KFTools.startSvcXMPPMsg(context, messagebody, voiceurl, workgroupname);

			// 客服组收到离线消息，返回消息已经收到的通知给服务器
			KFAPIs.ackMessageReceived(workgroupname,
					message.getSubject(), message.getPacketID(), context);

		}

		// Reached only if no message threw, since an exception from the loop leaves the method
		// before this delete.
		offlineMessageManager.deleteMessages();
		KFLog.d("End of retrival of offline messages from server");
	}

}
