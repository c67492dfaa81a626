/*
 * Packet extension that writes one agent value as a bare <agent> element with no namespace.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgagent implements PacketExtension {
	
	private String msgAgent;
	
	public Msgagent(String msgagent)
	{
		msgAgent = msgagent;
	}

	@Override
	public String getElementName() {
		return "agent";
	}
	
	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		// The value is concatenated verbatim, so a null renders as "null".
		return "<agent>" + msgAgent + "</agent>";
	}

	public String getMsgAgent() {
		return msgAgent;
	}

	public void setMsgAgent(String msgAgent) {
		this.msgAgent = msgAgent;
	}
}
