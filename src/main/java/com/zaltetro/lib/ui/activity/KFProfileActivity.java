/*
 * Shows an agent profile screen: it sets its layout, makes the title-bar back button close the
 * activity, and keeps the "agentname" extra from the launching Intent in m_agentname.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * @ClassName: KFProfileActivity
 * @Description: 客服资料
 */

public class KFProfileActivity extends Activity implements View.OnClickListener {
	private String m_agentname; // 客服的工号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout(
				"zaltetro_activity_kfprofile"));

		init();
	}

	private void init() {
		// 返回，“取消”按钮
		findViewById(
				KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
				.setOnClickListener(this);

		m_agentname = getIntent().getStringExtra("agentname");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back button's id is fetched from KFResUtil under the same key init used when it set
		// the listener.
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();// 提醒系统及时回收
	}

}
