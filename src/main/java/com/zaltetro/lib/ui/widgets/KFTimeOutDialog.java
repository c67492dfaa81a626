/*
 * Prompts the user when an agent has not answered in time, and lets them retry or give up the
 * transfer request. Request again dismisses the dialog and calls requestAgain on the owning
 * KFChatActivity; cancel dismisses it and calls cancelRequest, so both buttons reach the activity.
 * The context must be a KFChatActivity, since onClick casts it to that type and any other context
 * would throw ClassCastException.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/**
 * @ClassName: KFTimeOutDialog
 * @Description: 超时对话框，客服未及时回复时提醒
 */

public class KFTimeOutDialog extends KFBaseDialog implements View.OnClickListener{
	
	private Context m_Context;// 上下文对象，用于实现按钮的处理
	
	public KFTimeOutDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_timeout"));
		
		m_Context = context;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button requestAgainButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again"));
		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
	
		requestAgainButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again")) {
			dismiss();
			//重新请求转接客服
			((KFChatActivity)m_Context).requestAgain();
		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {
			dismiss();
			//取消转接客服
			((KFChatActivity)m_Context).cancelRequest();
		}
	}	
}
