/*
 * Draws a marker bitmap with a translucent circle around a point given in scaled map coordinates,
 * converting that point to full-size coordinates. setAnchor must run before positionCircle, which
 * computes the centre and radius and then redraws.
 */
package com.welvelia.activities.intropages.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvelia.edgellhtf.R;

public class PinHighlight extends View {

	private static final String TAG = PinHighlight.class.getSimpleName();

	private int anchorX, anchorY;
	
	private Paint strokePaint, fillPaint;
	private Context context;
	
	RelativeLayout.LayoutParams params;
	
	int centerX;
	int centerY;
	private int radius;
	/**
	 * Radius in scaled units, multiplied by the full-to-scaled ratio in positionCircle.
	 */
	private int scale;

	Bitmap pinBitmap;


	public PinHighlight(Context context) {
		super(context);
		this.context = context;
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(0xFF84AED6);  // opaque light blue
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(0x4084AED6);  // 25% light blue
		fillPaint.setStyle(Paint.Style.FILL);
		
		pinBitmap = BitmapFactory.decodeResource(getResources(),
			        R.drawable.xcobluemarble);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    setLayoutParams(params);
	}
	
	public void positionCircle(int originX, 
							   int originY, 
							   int fullSizeX, 
							   int fullSizeY, 
							   int scaledSizeX, 
							   int scaledSizeY) {
		
		// Zero sizes would divide by zero, so the previous position is kept.
		if (scaledSizeX == 0 || scaledSizeY == 0)
			return;
		
		// The added 0.5 targets the middle of the anchor unit; e.g. full size 2000, scaled size
		// 1000 and anchorX 100 give 201, so centerX is originX + 201.
		float contentX = fullSizeX * (anchorX + 0.5f) / (float) scaledSizeX;
		float contentY = fullSizeY * (anchorY + 0.5f) / (float) scaledSizeY;
		
		centerX = originX + (int) contentX;
		centerY = originY + (int) contentY;
		
		// E.g. scale 10 with the same 2000-to-1000 ratio gives a radius of 20.
		radius = this.scale * fullSizeX / scaledSizeX;
		
		invalidate();
	}

	public void setAnchor(Point anchorLocation, int scale) {
		
		this.scale = scale;
		
        this.anchorX = anchorLocation.x;
		this.anchorY = anchorLocation.y;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(pinBitmap, (float) centerX - pinBitmap.getWidth() / 2,
									 (float) centerY - pinBitmap.getHeight() / 2, null);
		canvas.drawCircle(centerX, centerY, radius, strokePaint);
		// The fill radius is 2 smaller so the fill sits inside the 2-wide stroke ring.
		canvas.drawCircle(centerX, centerY, radius - 2, fillPaint);
	}

}
