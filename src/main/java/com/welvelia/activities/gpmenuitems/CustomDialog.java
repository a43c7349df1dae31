/*
 * A Dialog with no title bar and the customdialog layout as its content; the feature is requested
 * before setContentView, as Android requires.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.welvelia.edgellhtf.R;

public class CustomDialog extends Dialog {
	
	public CustomDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.customdialog);
		
	}
}
