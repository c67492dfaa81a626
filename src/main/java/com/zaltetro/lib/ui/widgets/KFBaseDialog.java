/*
 * Dialog that shows the layout given by a resource id, without a title bar.
 */
package com.zaltetro.lib.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * 对话框基类：显示指定的布局
 */
public class KFBaseDialog extends Dialog {

	private int m_layoutId;

	public KFBaseDialog(Context context, int layoutId) {
		super(context);
		m_layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(m_layoutId);
	}
}
