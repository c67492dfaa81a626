/*
 * Gathers the SDK's shared fixed values in one class of static fields with no methods, so other
 * code reads them directly by name. These are the app identifier strings, endpoint addresses built
 * by joining a base address to a script name, download state flags, preference keys,
 * reverse-domain action strings, XML namespace strings, the database file name, audio settings
 * (BITRATE_AMR is 16 × 1024 = 16384) and message type tags. The fields that are not final are
 * built once, when the class is initialized. Reassigning a base field later does not rebuild the
 * strings derived from it.
 */
package com.zaltetro.lib.utils;

import com.zaltetro.lib.interfaces.KFAPIs;

public class KFConstants {
    	
	/**
	 * APP_NAME and RESOURCE hold the same text but are separate fields, so reassigning one leaves
	 * the other unchanged.
	 */
	public static String APP_NAME = "android_kefu_sdk";
    public static String RESOURCE = "android_kefu_sdk";
    /**
     * Holds a key string, not a robot's display name.
     */
    public static String ZALTETRO_ROBOT_NAME = "zaltetro_robot_name";
    
    /**
     * Copies KFAPIs.Port when this class is initialized and never reads it again.
     */
    public static int APP_PORT = KFAPIs.Port;
    
	/**
	 * UPLOAD_IMAGE and UPLOAD_VOICE are each this base plus a script name, joined once at class
	 * initialization. Assigning a new base afterwards leaves both of them pointing at the old one.
	 */
	public static String UPLOAD_BASEURL = "http://upload.support-chat.example/ZalteTro/uploadoss/";
    public static String UPLOAD_IMAGE = UPLOAD_BASEURL + "uploadAndroidImage.php";
    public static String UPLOAD_VOICE = UPLOAD_BASEURL + "uploadAndroidVoice.php";
    
    /**
     * Every RESTAPI_* endpoint below is this base plus one script name, fixed at class
     * initialization like the upload addresses.
     */
    public static String RESTAPI_BASEURL = "http://restapi.support-chat.example/ZalteTro/apis/";
    
    /**
     * Has one endpoint for device info and one for login time. The rest each update a single user
     * tag (nickname, sex, city, language, province, country, other).
     */
    public static String RESTAPI_DEVICEINFO = RESTAPI_BASEURL + "updateAndroidDeviceInfo.php";
    public static String RESTAPI_UPDATENICKNAME = RESTAPI_BASEURL + "updateTagNickname.php";
    public static String RESTAPI_UPDATESEX = RESTAPI_BASEURL + "updateTagSex.php";
    public static String RESTAPI_UPDATECITY = RESTAPI_BASEURL + "updateTagCity.php";
    public static String RESTAPI_UPDATELANGUAGE = RESTAPI_BASEURL + "updateTagLanguage.php";
    public static String RESTAPI_UPDATEPROVINCE = RESTAPI_BASEURL + "updateTagProvince.php";
    public static String RESTAPI_UPDATECOUNTRY = RESTAPI_BASEURL + "updateTagCountry.php";
    public static String RESTAPI_UPDATEOTHER = RESTAPI_BASEURL + "updateTagOther.php";
    public static String RESTAPI_UPDATELOGINTIME = RESTAPI_BASEURL + "updateLoginTime.php";
    
    /**
     * The four download flags are the distinct values 0 to 3, so a single int can hold the current
     * download state.
     */
    public static final int DOWNLOAD_FLAG_INIT = 0; 
    public static final int DOWNLOAD_FLAG_DOWN = 1;
    public static final int DOWNLOAD_FLAG_PAUSE = 2;
    public static final int DOWNLOAD_FLAG_DONE = 3;

    public static final String ACTION_TOGGLE = "com.zaltetro.lib.action.TOGGLE";

    /* parameters */
    public static final String QUIET_TIME_START_HOUR = "quiet_time_start_hour";
    /**
     * Quiet time is stored as four keys, so a start or stop time is split into separate hour and
     * minute values.
     */
    public static final String QUIET_TIME_START_MINUTE = "quiet_time_start_minute";
    public static final String QUIET_TIME_STOP_HOUR = "quiet_time_stop_hour";
    public static final String QUIET_TIME_STOP_MINUTE = "quiet_time_stop_minute";
    public static final String NEW_MESSAGE_VIBRATE = "new_message_vibrate";
    public static final String NEW_MESSAGE_VOICE = "new_message_voice";
    /**
     * Like the keys above, these are key names, not values. The size limit itself is stored under
     * MAX_FILE_SIZE_KEY.
     */
    public static final String RECORDER_STATE_KEY = "recorder_state";
    public static final String MAX_FILE_SIZE_KEY = "max_file_size";

    /**
     * The action strings from here down are matched by their exact text, not by the constant name,
     * so two constants must never share a value. Note that the values do not always follow the
     * names. For example, the value of ACTION_XMPP_WORKGROUP_ACCEPT_CHAT_SESSION reads
     * KEFU_ACCEPT_CHAT_SESSION.
     */
    public static final String ACTION_SENDING_VOICE_PICTURE = "com.zaltetro.lib.action.SEND.VOICE_PICTURE";
    public static final String ACTION_KEFU_ACK_MESSAGE_RECEIVED = "com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED";
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.zaltetro.lib.action.NETWORK_STATUS_CHANGED";
    public static final String ACTION_SEND_WORKGROUP_MESSAGE = "com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE";
    
    /**
     * The two FAQ query actions carry an extra "kefu." segment, which the FAQ received actions
     * further down do not.
     */
    public static final String ACTION_KEFU_QUERY_FAQ = "com.zaltetro.lib.action.kefu.QUERY_FAQ";
    public static final String ACTION_KEFU_QUERY_FAQ_ITEMS = "com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS";
    
    public static final String ACTION_KEFU_QUERY_MENU = "com.zaltetro.lib.action.KEFU_QUERY_MENU";

    public static final String ACTION_KEFU_RATE_AGENT = "com.zaltetro.lib.action.KEFU_RATE_AGENT";
    /**
     * The two rate actions differ only by the trailing 5 in their values, and that alone keeps
     * them apart.
     */
    public static final String ACTION_KEFU_RATE_AGENT5 = "com.zaltetro.lib.action.KEFU_RATE_AGENT5";

    /**
     * The robot query, rate and query-by-message actions pair with the *_RESPONSE actions declared
     * further down.
     */
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER";
    public static final String ACTION_KEFU_ROBOT_RATE_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG";
    
    /**
     * Most workgroup constants named ACTION_XMPP_ have values without the "XMPP." segment. Only
     * the few declared after the session-close and ack group include it.
     */
    public static final String ACTION_XMPP_WORKGROUP_REQUEST_MENU = "com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU";
    public static final String ACTION_XMPP_WORKGROUP_AGENT_QUIT = "com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT";
    public static final String ACTION_XMPP_WORKGROUP_CLOSE_SESSION = "com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION";
    public static final String ACTION_XMPP_WORKGROUP_MESSAGE_ACK = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK";
    public static final String ACTION_XMPP_WORKGROUP_MESSAGE_RETRACT = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_RETRACT";
    public static final String ACTION_XMPP_WORKGROUP_TRANSFERCHAT_AGENTINFO = "com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO";
    public static final String ACTION_XMPP_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";
    public static final String ACTION_XMPP_CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
    public static final String ACTION_XMPP_REGISTER_RESULT = "com.zaltetro.lib.action.XMPP.REGISTER_RESULT";
    public static final String ACTION_XMPP_WORKGROUP_REQUEST_RATE = "com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE";
    public static final String ACTION_XMPP_WORKGROUP_QUEUESTATUS_RECEIVED = "com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED";
    public static final String ACTION_XMPP_WORKGROUP_ONLINESTATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";
    public static final String ACTION_XMPP_FAQ_SECTION_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_RECEIVED";
    public static final String ACTION_XMPP_FAQ_SECTION_ITEMS_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED";
    /**
     * The three download actions are short strings with no package prefix, unlike every other
     * action here.
     */
    public static final String ACTION_DOWNLOAD_FAIL = "my_download_fail";
    public static final String ACTION_DOWNLOAD_PROGRESS = "my_download_progress";
    public static final String ACTION_DOWNLOAD_SUCCESS = "my_download_success";
    /**
     * The login and register actions come in three variants: by device id, by user id, and by
     * username with password.
     */
    public static final String ACTION_KEFU_LOGIN_WITH_OPENUDID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID";
    public static final String ACTION_KEFU_LOGIN_WITH_USERID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID";
    public static final String ACTION_KEFU_LOGIN_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD";
    public static final String ACTION_KEFU_REGISTER_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD";
    /**
     * One set-tag action per user attribute. This list also covers mobile, email and QQ.
     */
    public static final String ACTION_KEFU_SET_USER_TAG_NICKNAME = "com.zaltetro.lib.action.SET_USER_TAG_NICKNAME";
    public static final String ACTION_KEFU_SET_USER_TAG_SEX = "com.zaltetro.lib.action.SET_USER_TAG_SEX";
    public static final String ACTION_KEFU_SET_USER_TAG_MOBILE = "com.zaltetro.lib.action.SET_USER_TAG_MOBILE";
    public static final String ACTION_KEFU_SET_USER_TAG_EMAIL = "com.zaltetro.lib.action.SET_USER_TAG_EMAIL";
    public static final String ACTION_KEFU_SET_USER_TAG_CITY = "com.zaltetro.lib.action.SET_USER_TAG_CITY";
    public static final String ACTION_KEFU_SET_USER_TAG_PROVINCE = "com.zaltetro.lib.action.SET_USER_TAG_PROVINCE";
    public static final String ACTION_KEFU_SET_USER_TAG_COUNTRY = "com.zaltetro.lib.action.SET_USER_TAG_COUNTRY";
    public static final String ACTION_KEFU_SET_USER_TAG_LANGUAGE = "com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE";
    public static final String ACTION_KEFU_SET_USER_TAG_QQ = "com.zaltetro.lib.action.SET_USER_TAG_QQ";
    public static final String ACTION_KEFU_SET_USER_TAG_OTHER = "com.zaltetro.lib.action.SET_USER_TAG_OTHER";
    
    /**
     * The join, leave and close actions go out from the visitor side. The response, accept and
     * agent-offline actions below are their incoming counterparts.
     */
    public static final String ACTION_KEFU_LEAVE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION";
    public static final String ACTION_KEFU_JOIN_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION";
    public static final String ACTION_KEFU_CLOSE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION";
    public static final String ACTION_XMPP_WORKGROUP_JOIN_CHAT_SESSION_RESPONSE = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE";
    public static final String ACTION_XMPP_WORKGROUP_ACCEPT_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION";
    public static final String ACTION_XMPP_WORKGROUP_AGENT_OFFLINE = "com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE";
    
    /**
     * These two differ only in the BACK suffix of their values.
     */
    public static final String ACTION_KEFU_MSGPREKNOW = "com.zaltetro.lib.action.MSG_PRE_KNOW";
    public static final String ACTION_KEFU_MSGPREKNOWBACK = "com.zaltetro.lib.action.MSG_PRE_KNOWBACK";
    
    public static final String ACTION_XMPPP_WORKGROUP_NO_AGENT_AVAILABLE = "com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE";
    
    /**
     * The robot join action is paired with its response action. The query responses include a
     * separate ALI variant for the query-by-message answer.
     */
    public static final String ACTION_KEFU_ROBOT_JOIN_CHAT = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT";
    public static final String ACTION_KEFU_ROBOT_JOIN_CHAT_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE = "com.zaltetro.lib.action.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE";
    public static final String ACTION_KEFU_CHECK_KEFU_IS_ONLINE = "com.zaltetro.lib.action.kefu.CHECK_ONLINE";

    /**
     * The trailing spaces after this statement are outside the string and do not change its value.
     */
    public static final String ACTION_KEFU_LEAVEMESSAGE = "com.zaltetro.lib.action.LEAVE_MESSAGE";      
    
    /**
     * Counting JOIN_CHAT_COUNTDOWN_NUM ticks at this interval gives 30 × 1000 ms = 30000 ms, a 30
     * second join wait.
     */
    public static final int JOIN_CHAT_COUNTDOWN_INTERVAL =  1000;// 1 second
    public static final int JOIN_CHAT_COUNTDOWN_NUM = 30;    
    
    public static final String ACTION_BROADCAST_STATUS = "com.zaltetro.lib.action.BROADCAST_STATUS";
    
    /**
     * CONNECT and DISCONNECT are separate strings, while ACTION_TOGGLE above is a single action.
     */
    public static final String ACTION_CONNECT = "com.zaltetro.lib.action.CONNECT";
    public static final String ACTION_DISCONNECT = "com.zaltetro.lib.action.DISCONNECT";
    
    /**
     * These actions pair with the RESTAPI_DEVICEINFO and RESTAPI_UPDATELOGINTIME endpoints above.
     */
    public static final String ACTION_KEFU_UPDATE_DEVICE_INFO= "com.zaltetro.lib.action.UPDATE_DEVICE_INFO";
    public static final String ACTION_KEFU_UPDATE_USER_LOGINTIME = "com.zaltetro.lib.action.UPDATE_USER_LOGINTIME";
    
    /**
     * These namespace strings are compared as exact text in XML, so any change to one must match
     * the other side of the protocol. Like the base addresses, they are not final.
     */
    public static String ZALTETRO_WORKGROUP_NAMESPACE = "http://jabber.org/protocol/workgroup";
    public static String ZALTETRO_VALIATE_NAMESPACE = "http://jabber.org/protocol/validate";
    public static String ZALTETRO_FAQ_NAMESPACE = "http://jabber.org/protocol/faq";
    public static String ZALTETRO_MENU_NAMESPACE = "http://jabber.org/protocol/menu";
    public static String ZALTETRO_TAG_NAMESPACE = "http://jabber.org/protocol/tag";
    public static String ZALTETRO_ROBOT_NAMESPACE = "http://jabber.org/protocol/robot";
    public static String ZALTETRO_EXTINFO_NAMESPACE = "http://jabber.org/protocol/extinfo";
    
    /* database*/
    public static final String DBNAME = "zaltetro4.db";   

    /* audio constants */
    public static final int BITRATE_AMR = 16 * 1024;
    /**
     * The extensions include the leading dot, so they join straight onto a base name: "rec" +
     * EXT_AMR gives "rec.amr".
     */
    public static final String EXT_AMR = ".amr";
    public static final String EXT_WAV = ".wav";
    
    /* message type */
    public static final String MSG_TYPE_TXT = "txt";
    /**
     * Message types are short lowercase tags. Any stored or compared type must match one of these
     * three exactly.
     */
    public static final String MSG_TYPE_IMG = "img";
    public static final String MSG_TYPE_VOICE = "voice";

    /* chat */
    public static final String VISITOR = "visitor";
}
