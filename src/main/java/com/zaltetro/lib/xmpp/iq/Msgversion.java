/*
 * Packet extension that writes one version string as a bare <version> element with no namespace.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgversion implements PacketExtension {
	
	private String msgVersion;
	
	public Msgversion(String version)
	{
		msgVersion = version;
	}

	@Override
	public String getElementName() {
		return "version";
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		// The stored string is inserted as is; a null value renders as the text "null".
		return "<version>" + msgVersion + "</version>";
	}

	public String getMsgVersion() {
		return msgVersion;
	}

	public void setMsgVersion(String msgVersion) {
		this.msgVersion = msgVersion;
	}

}
