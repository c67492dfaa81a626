/*
 * Holds one stored chat message as plain fields filled by setters. Its natural order compares the
 * timestamp strings and falls back to the database id. Sorting therefore gives chronological order
 * when timestamps use the fixed-width format from KFUtils.getDate.
 */
package com.zaltetro.lib.ui.entity;

/**
 * 一条消息记录，按时间先后排序
 */
public class KFChatEntity implements Comparable<KFChatEntity> {

	/**
	 * Database row id, used for deletion and as the tie-breaker in compareTo.
	 */
	private int id;
	/**
	 * Message id, also passed as the packet id when the message is sent.
	 */
	private String msgid;
	private String sessionid;
	private String username;
	private String workgroupname;
	private String agentname;
	private String agentnickname;
	private String agentavatar;
	/**
	 * Text for text messages; for image and voice messages, a local file path.
	 */
	private String content;
	private String type;
	private String voicelength;
	/**
	 * 1 for messages this user sent, 0 for received ones.
	 */
	private int issend;
	private int isread;
	private String timestamp;
	/**
	 * Set to 1 while sending, then to 2 or 3 by KFMainService.
	 */
	private int sendstatus;

	// 时间相同的（同一秒存入的）按id排序
	@Override
	public int compareTo(KFChatEntity another) {
		// String comparison works because the format is zero-padded, with the largest unit first.
		int ret = timestamp.compareTo(another.timestamp);
		// Example: two messages stored in the same second with ids 7 and 9 give a negative result,
		// so 7 sorts first.
		return ret != 0 ? ret : Integer.compare(id, another.id);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getWorkgroupname() {
		return workgroupname;
	}

	public void setWorkgroupname(String workgroupname) {
		this.workgroupname = workgroupname;
	}

	public String getAgentname() {
		return agentname;
	}

	public void setAgentname(String agentname) {
		this.agentname = agentname;
	}

	public void setAgentnickname(String agentnickname) {
		this.agentnickname = agentnickname;
	}

	public void setAgentavatar(String agentavatar) {
		this.agentavatar = agentavatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVoicelength() {
		return voicelength;
	}

	public void setVoicelength(String voicelength) {
		this.voicelength = voicelength;
	}

	public int getIssend() {
		return issend;
	}

	public void setIssend(int issend) {
		this.issend = issend;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getSendstatus() {
		return sendstatus;
	}

	public void setSendstatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}
}
