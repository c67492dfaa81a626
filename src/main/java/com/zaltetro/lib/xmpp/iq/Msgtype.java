/*
 * Packet extension that writes one type value as a bare <type> element with no namespace.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtype implements PacketExtension {
	
	private String msgType;
	
	public Msgtype(String type)
	{
		msgType = type;
	}

	@Override
	public String getElementName() {
		return "type";
	}
	
	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		// The value is concatenated verbatim, so a null renders as "null".
		return "<type>" + msgType + "</type>";
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

}
