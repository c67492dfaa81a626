/*
 * Collects an offline message: the user enters a mobile number and message text and picks how to
 * be answered. submit checks the number with isMobileNO and requires non-blank text, then calls
 * KFAPIs.leaveMessage with the work group name from the launching Intent. The radio group listener
 * keeps m_replyTypeString in step with the checked button. Each way out (the title back button,
 * the hardware back key and a successful submit) goes through myfinish, which returns RESULT_OK
 * with an "ismessageleaved" flag telling the caller whether a message was sent.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: KFLeaveMessageActivity
 * @Description: 客服在线留言
 */

public class KFLeaveMessageActivity extends Activity implements
		View.OnClickListener {
	
	//返回
	private Button m_backButton;

	// 提交
	private Button m_submitButton;

	// 输入的留言内容
	private EditText m_contentEditText;

	// 回复方式
	private RadioGroup m_replyTypeGroup;

	// 短信回复
	private RadioButton m_replySMSRadioButton;

	// 电话回复
	private RadioButton m_replyTelRadioButton;

	// 无需回复
	private RadioButton m_replyNoneRadioButton;

	// 手机号
	private EditText m_mobileEditText;

	/**
	 * Reply code sent to leaveMessage: "0" for SMS, "1" for a telephone call, "2" for no reply. It
	 * stays "0" until the radio group reports a change.
	 */
	private String m_replyTypeString = "0"; // 默认回复方式，短信回复

	private String m_workgroupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout(
				"zaltetro_activity_kfleave_message"));

		init();
	}

	/**
	 * Becomes true only after leaveMessage has been called in submit; myfinish reports it to the
	 * caller.
	 */
	private Boolean m_isMessageLeaved = false;
	
	private void init() {
		// 返回
		m_backButton = (Button) findViewById(KFResUtil.getResofR(this).getId(
				"zaltetro_titlebar_back_btn"));
		m_backButton.setOnClickListener(this);

		// 发送按钮
		m_submitButton = (Button) findViewById(KFResUtil.getResofR(this).getId(
				"zaltetro_leavemsg_submit_btn"));
		m_submitButton.setOnClickListener(this);

		// 手机号
		m_mobileEditText = (EditText) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_leavemsg_mobile_value"));

		// 留言内容
		m_contentEditText = (EditText) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_leavemsg_content_value"));

		// 回复方式
		m_replyTypeGroup = (RadioGroup) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_leavemsg_reply_type_value"));
		m_replySMSRadioButton = (RadioButton) findViewById(KFResUtil
				.getResofR(this).getId("zaltetro_leavemsg_reply_type_sms"));
		m_replyTelRadioButton = (RadioButton) findViewById(KFResUtil
				.getResofR(this)
				.getId("zaltetro_leavemsg_reply_type_telephone"));
		m_replyNoneRadioButton = (RadioButton) findViewById(KFResUtil.getResofR(
				this).getId("zaltetro_leavemsg_reply_type_none"));
		// The listener field is assigned when the activity object is constructed, before onCreate
		// runs init, so it is already non-null here.
		m_replyTypeGroup
				.setOnCheckedChangeListener(mReplyTypeRadioGroupChangeListener);

		// 获取工作组名
		m_workgroupName = getIntent().getStringExtra("workgroupname");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			myfinish();
		} else if (id == KFResUtil.getResofR(this).getId(
				"zaltetro_leavemsg_submit_btn")) {
			submit();
		}
	}

	private RadioGroup.OnCheckedChangeListener mReplyTypeRadioGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Radio buttons are matched by their view ids; a checked id that matches none of the
			// three leaves the reply code unchanged.
			if (checkedId == m_replySMSRadioButton.getId()) {
				m_replyTypeString = "0"; // 短息回复
			} else if (checkedId == m_replyTelRadioButton.getId()) { // 电话回复
				m_replyTypeString = "1";
			} else if (checkedId == m_replyNoneRadioButton.getId()) { // 无需回复
				m_replyTypeString = "2";
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();// 提醒系统及时回收
	}

	@Override
	// 点击后退按钮时返回留言结果并关闭页面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first event of a press, so holding the back key
		// does not call myfinish again for each repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			myfinish();
		}
		return false;
	}

	private void myfinish(){
		Intent result = new Intent();
		result.putExtra("ismessageleaved", m_isMessageLeaved);
		// The result must be set before finish for the calling activity to receive it along with
		// the "ismessageleaved" extra.
		KFLeaveMessageActivity.this.setResult(RESULT_OK, result);
		KFLeaveMessageActivity.this.finish();
	}
	
	private void submit() {

		String mobileString = m_mobileEditText.getText().toString();
		String contentString = m_contentEditText.getText().toString();

		// Checks run in order: the mobile number first, then the text. Each failure shows its own
		// toast and keeps the screen open with the input untouched.
		if (isMobileNO(mobileString)) {// 正确格式的手机号
			// Trimming makes whitespace-only text count as empty; for example "   " trims to
			// length 0 and shows the empty-content toast.
			if (contentString.trim().length() > 0) {

				KFAPIs.leaveMessage(KFLeaveMessageActivity.this,
						m_workgroupName, mobileString, contentString,
						m_replyTypeString);
				
				// The flag is set right after the call, and only then are the toast shown and the
				// result returned through myfinish.
				m_isMessageLeaved = true; // 返回结果，提示会话列表留过言

				Toast.makeText(
						KFLeaveMessageActivity.this,
						KFResUtil.getResofR(KFLeaveMessageActivity.this)
								.getString("zaltetro_leavemsg_submited"),
						Toast.LENGTH_SHORT).show();

				myfinish();

			} else {
				Toast.makeText(
						KFLeaveMessageActivity.this,
						KFResUtil.getResofR(KFLeaveMessageActivity.this)
								.getString("zaltetro_content_null"),
						Toast.LENGTH_SHORT).show();
			}
		} else { // 手机格式错误
			Toast.makeText(
					KFLeaveMessageActivity.this,
					KFResUtil.getResofR(KFLeaveMessageActivity.this).getString(
							"zaltetro_mobileformat_wrong"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, a third digit that
		// may be anything except 4 when it follows "15", then 8 more digits. For example,
		// "13812345678" matches as "138" plus 8 digits, while "15412345678" and the 10-digit
		// "1381234567" fail. matches() needs the whole string to fit, so surrounding spaces or a
		// leading "+" also fail.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
