/*
 * Builds a RobotQueryAnswerBymsgAli from the XML element the parser is positioned on, copying its
 * workgroupname and answertext attributes into the new object.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class RobotQueryAnswerBymsgAliProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		KFLog.d(parser.toString());
		RobotQueryAnswerBymsgAli robotQueryAnswerBymsgAli = new RobotQueryAnswerBymsgAli();
		
		// A missing attribute yields null; the parser is never advanced past the current element.
		robotQueryAnswerBymsgAli.setWorkgroupname(parser.getAttributeValue(null, "workgroupname"));
		robotQueryAnswerBymsgAli.setAnswerText(parser.getAttributeValue(null, "answertext"));

		return robotQueryAnswerBymsgAli;
	}
}
