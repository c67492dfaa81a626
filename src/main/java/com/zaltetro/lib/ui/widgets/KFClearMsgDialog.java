/*
 * Asks the user to confirm clearing the chat's message records. Tapping clear dismisses the dialog
 * and then calls clearMsgRecords on the owning KFChatActivity, while cancel only dismisses it. The
 * context passed in must be a KFChatActivity, since onClick casts it to that type and any other
 * context would throw ClassCastException when clear is tapped.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/**
 * @ClassName: KFClearMsgDialog
 * @Description: 清空消息记录对话框
 */

public class KFClearMsgDialog extends KFBaseDialog implements View.OnClickListener{

	private Context m_Context;// 上下文对象，用于实现按钮的处理
	
	public KFClearMsgDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_clearmsg"));
		m_Context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button clearButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok"));
		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
	
		clearButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids are fetched again on each click with the same keys used in onCreate, so these
		// comparisons match the buttons wired there.
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok")) {
			dismiss();
			((KFChatActivity)m_Context).clearMsgRecords();
		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {
			dismiss();
		}
	}
}
