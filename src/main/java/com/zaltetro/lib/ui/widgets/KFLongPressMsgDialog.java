/*
 * Offers copy, delete and cancel for a long-pressed chat message, and forwards the choice to the
 * owning KFChatActivity along with the message index given at construction. The isImageAmr flag
 * shapes both the layout and the actions: it hides copy and sends delete to
 * deleteImageAmrMsgRecord instead of deleleMsgRecord. Each action dismisses the dialog before
 * calling back into the activity. The context must be a KFChatActivity, or the cast in onClick
 * throws.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/**
 * @ClassName: KFLongPressMsgDialog
 * @Description: 长按消息显示的操作对话框
 */

public class KFLongPressMsgDialog extends KFBaseDialog implements
		View.OnClickListener {

	private Context m_Context;// 上下文对象，用于实现按钮的处理

	/**
	 * Passed unchanged to copyMsgRecord and to the delete methods; this dialog does not check its
	 * range.
	 */
	private int m_index;// 长按TextView消息的传过来的索引值，用于复制和删除时识别要处理的消息
	
	private Boolean m_isImageAmrBoolean; 	// true,删除图片，false,删除文本
	
	public KFLongPressMsgDialog(Context context, int index, boolean isImageAmr) {
		super(context, KFResUtil.getResofR(context).getLayout(
				"zaltetro_dialog_longpressmsg"));
		m_Context = context;
		m_index = index;
		m_isImageAmrBoolean = isImageAmr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button copyButton = (Button) findViewById(KFResUtil.getResofR(
				getContext()).getId("zaltetro_dialog_copy"));

		// 对于语音消息、图片类型的长按时不支持复制操作，故隐藏此按钮
		if (m_isImageAmrBoolean) {
			// GONE also removes the button from the layout, so the user cannot tap copy for these
			// messages even though its listener is set below.
			copyButton.setVisibility(View.GONE);
		}

		Button deleteButton = (Button) findViewById(KFResUtil.getResofR(
				getContext()).getId("zaltetro_dialog_delete"));

		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(
				getContext()).getId("zaltetro_dialog_cancel"));

		copyButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_copy")) { // 复制操作
			dismiss();
			((KFChatActivity) m_Context).copyMsgRecord(m_index);
		} else if (id == KFResUtil.getResofR(getContext()).getId(
				"zaltetro_dialog_delete")) {// 删除操作
			dismiss();

			// The flag chosen at construction picks which activity method deletes the entry at
			// m_index.
			if(m_isImageAmrBoolean){
				((KFChatActivity) m_Context).deleteImageAmrMsgRecord(m_index);
			}else{
				((KFChatActivity) m_Context).deleleMsgRecord(m_index);
			}
		} else if (id == KFResUtil.getResofR(getContext()).getId(
				"zaltetro_dialog_cancel")) { // 取消操作

			dismiss();
		}
	}
}
