/*
 * LinearLayout that strokes a one-dp rectangle in the color passed to its constructor. The
 * rectangle is inset one dp from the left and top, and from the right and bottom of the canvas
 * clip bounds.
 */
package com.welvelia.activities.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class XCOBorderedLinearLayout extends LinearLayout {

	private int myBorderColor;
	public XCOBorderedLinearLayout(Context context, int borderColorValue) {
		super(context);
		this.myBorderColor = borderColorValue;
		// LinearLayout skips onDraw by default when it has no background; this turns drawing back
		// on so the border appears.
		setWillNotDraw(false);
	}
	
	public XCOBorderedLinearLayout(Context context, AttributeSet attrs , int borderColorValue) {
		super(context ,  attrs );
		this.myBorderColor = borderColorValue;
		setWillNotDraw(false);
	}

	@Override
	protected  void onDraw(Canvas canvas){
		float borderWidthDP =  1;
		
		Paint painter = new Paint();
		painter.setColor(myBorderColor);
		painter.setStyle(Paint.Style.STROKE);
		// dp2px needs ScreenDims to be initialised; at density 3 the stroke is 3 px.
		painter.setStrokeWidth(ScreenDims.dp2px((int)borderWidthDP ));
		Rect r = canvas.getClipBounds();
		
		float leftX = ScreenDims.dp2px((int) borderWidthDP)  ;
		float leftY = ScreenDims.dp2px((int)borderWidthDP )   ;
		float rightX = r.right - ScreenDims.dp2px((int) borderWidthDP);
		float rightY = r.bottom - ScreenDims.dp2px((int) borderWidthDP);
		// Left and top are fixed rather than taken from r, so only the right and bottom follow the
		// clip. At density 3 with clip bounds 0,0,300,100 the rectangle is 3,3,297,97.
		canvas.drawRect(new Rect( (int)leftX , (int)leftY  , (int)rightX ,(int) rightY), painter);
	}
}
