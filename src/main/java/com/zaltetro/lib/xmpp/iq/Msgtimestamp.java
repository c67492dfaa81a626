/*
 * Packet extension that writes one timestamp string as a bare <timestamp> element with no
 * namespace.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtimestamp implements PacketExtension {
	
	private String msgTimestamp;
	
	public Msgtimestamp(String msgtimestamp)
	{
		msgTimestamp = msgtimestamp;
	}

	@Override
	public String getElementName() {
		return "timestamp";
	}
	
	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		// The stored string is inserted as is, with no formatting or escaping of the value.
		return "<timestamp>" + msgTimestamp + "</timestamp>";
	}

	public String getMsgTimestamp() {
		return msgTimestamp;
	}

	public void setMsgTimestamp(String msgTimestamp) {
		this.msgTimestamp = msgTimestamp;
	}

}
