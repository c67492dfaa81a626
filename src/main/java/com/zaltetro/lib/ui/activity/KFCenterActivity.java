/*
 * Shows the customer-service hub screen. It sets its layout, makes this activity the listener for
 * the back, online chat, hot line and feedback buttons and for the FAQ list, and reads the work
 * group name from the launching Intent. onClick tells the buttons apart by comparing the clicked
 * view's id with ids fetched from KFResUtil under the same string keys used in init. The work
 * group name is passed on unchanged to the chat and leave-message screens.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * @ClassName: KFCenterActivity
 * @Description: 客服中心
 */

public class KFCenterActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	// 返回按钮
	private Button m_backButton;

	// 在线客服按钮
	private Button m_onlineChatButton;

	// 服务热线按钮
	private Button m_hotTelButton;

	// 意见反馈按钮
	private Button m_feedBackButton;

	// 热点问题ListView
	private ListView m_faqListView;

	/**
	 * Copied from the "workgroupname" extra in init; it stays null if the launching Intent has no
	 * such extra, and that null is forwarded as is.
	 */
	private String m_workgroupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout(
				"zaltetro_activity_kfcenter"));

		// init must run after setContentView, because findViewById only searches the layout set
		// there.
		init();
	}

	private void init() {
		// 返回，“取消”按钮
		m_backButton = (Button) findViewById(KFResUtil.getResofR(this).getId(
				"zaltetro_titlebar_back_btn"));
		m_backButton.setOnClickListener(this);

		// 在线客服按钮
		m_onlineChatButton = (Button) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_center_onlinechat"));
		m_onlineChatButton.setOnClickListener(this);

		// 服务热线按钮
		m_hotTelButton = (Button) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_center_hottel"));
		m_hotTelButton.setOnClickListener(this);

		// 意见反馈按钮
		m_feedBackButton = (Button) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_center_feedback"));
		m_feedBackButton.setOnClickListener(this);

		// 热点问题ListView
		m_faqListView = (ListView) findViewById(KFResUtil.getResofR(this)
				.getId("zaltetro_center_hotfaq"));
		m_faqListView.setOnItemClickListener(this);

		// 获取工作组名
		m_workgroupName = getIntent().getStringExtra("workgroupname");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Each branch fetches the id again under the same key init used, so a button is recognised
		// only if its key matches in both places.
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		} else if (id == KFResUtil.getResofR(KFCenterActivity.this).getId(
				"zaltetro_center_onlinechat")) {// 点击在线客服
			// The chat and leave-message launches carry the same "workgroupname" extra, so the
			// next screen serves the same work group.
			startActivity(new Intent(this, KFChatActivity.class).putExtra("workgroupname", m_workgroupName));
		} else if (id == KFResUtil.getResofR(KFCenterActivity.this).getId(
				"zaltetro_center_hottel")) {// 点击服务热线
		} else if (id == KFResUtil.getResofR(KFCenterActivity.this).getId(
				"zaltetro_center_feedback")) {// 点击意见反馈
			startActivity(new Intent(this, KFLeaveMessageActivity.class).putExtra("workgroupname", m_workgroupName));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

}
