/*
 * Turns each incoming robot answer IQ into a broadcast limited to this app's package, with the
 * whole packet attached as a Parcelable extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.utils.KFConstants;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerBymsgAliPacketListener implements PacketListener
{
	private Context m_context = null;

	public RobotQueryAnswerBymsgAliPacketListener(Context context)
	{
		m_context = context;
	}

	@Override
	public void processPacket(Packet packet)
	{
		// The cast throws ClassCastException if a packet of any other type reaches this listener.
		RobotQueryAnswerBymsgAli robotQueryAnswerBymsgAli = (RobotQueryAnswerBymsgAli)packet;
		
		Intent intent = new Intent(KFConstants.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE);
		// Passed as a Parcelable, so receivers rebuild it through
		// RobotQueryAnswerBymsgAli.CREATOR.
		intent.putExtra("robot", robotQueryAnswerBymsgAli);
		// 只发给本应用
		intent.setPackage(m_context.getPackageName());
		m_context.sendBroadcast(intent);
	}	
}
