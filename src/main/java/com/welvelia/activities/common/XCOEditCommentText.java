package com.welvelia.activities.common;

import android.content.Context;

/**
 * The comment field: an edit text that reports Back while its keyboard is up.
 */
public class XCOEditCommentText extends XCOEditTextBackEvent {

	public XCOEditCommentText(Context context) {
		super(context);
	}
}
