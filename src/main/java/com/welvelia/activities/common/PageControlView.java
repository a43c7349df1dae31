package com.welvelia.activities.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

/**
 * A row of page-indicator dots; the dot at activePagePosition is drawn at full alpha and the rest
 * are dimmed.
 */
public class PageControlView extends View {
	
	private int availableWidthDP;
	private int interDotSpacingDP = 30;
	private int radiusDP = 5;
	
	private static final String TAG = PageControlView.class.getSimpleName(); 
	private int numDots;
	private int numPages;
	private int leftOffset;
	private ArrayList<Point> points;
	private int activePagePosition;
	private Paint paintDefault;
	private Paint paintActivePage;
	private int scale = 1;
	

	
	public PageControlView(Context context) {
		super(context);
	}

	/**
	 * Draw a dot for each page. If available width is not enough to completely separate numPages then squeeze the dots together by using 
	 * an interDotSpacing that is less than the default value.
	 * A 10DP margin is kept on either side.
	 * 
	 * @param context
	 * @param availableWidthDP
	 * @param numPages
	 */
	public PageControlView(Context context, int availableWidthDP, int numPages) {
		super(context);
		
		
		this.availableWidthDP = availableWidthDP;
		this.numPages = numPages;
		activePagePosition = 0; // always start with the page zero selected.
		
		this.paintDefault = new Paint();
		this.paintDefault.setColor(Color.WHITE);
		this.paintDefault.setAlpha(80);
		
		this.paintActivePage = new Paint();
		this.paintActivePage.setColor(Color.WHITE);
		
		/*
		 * If the number of dots to be displayed can result in overlapping then reset the interDotSpacing to 
		 * evenly accomondate the dots in the available width less 20DP.
		 */
		int effectiveWidth =  availableWidthDP  - 20;
		
		// Example: 320 DP wide gives (320-20)/30 = 10 dots at the default spacing.
		int numDotsAccomodadedInSpace = effectiveWidth / this.interDotSpacingDP; 
		
		if ( numDotsAccomodadedInSpace <numPages ){
			// Integer math: with 10 dots of room and 15 pages, the spacing becomes 30*10/15 = 20
			// DP. If numPages is 0, this branch is skipped because 10 < 0 is false.
			this.interDotSpacingDP = (this.interDotSpacingDP * numDotsAccomodadedInSpace ) / numPages;
			
		}
		
		this.numDots = numPages;
		// This centres the row. With 15 dots at 20 DP on 320 DP, the offset is (320-280)/2 = 20.
		this.leftOffset = (availableWidthDP - ( (this.numDots - 1) * this.interDotSpacingDP)) / 2;
		this.points = new ArrayList<Point>();
		
		for (int i=0; i<numDots; i++){
			// The y position keeps a 5 DP top margin above each dot's radius. Coordinates stay in
			// DP until onDraw converts them.
			Point p = new Point (leftOffset + (i * interDotSpacingDP) , radiusDP + 5);
			points.add( p);
		}
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p;
		
		int count = 0 ;
		for (Point point : points){
			p = paintDefault;
			if ( count++ == activePagePosition){
				p  = paintActivePage;
			}
			// This needs ScreenDims to be initialised first, or dp2px has no display metrics to
			// scale by.
			canvas.drawCircle( ScreenDims.dp2px(point.x) ,  ScreenDims.dp2px(point.y)  , ScreenDims.dp2px(radiusDP)  , p  );
			
		}
	}

	public void setActivePagePosition(int activePagePosition) {
		// The value is not range-checked, and invalidate is not called, so the caller must redraw
		// the view itself.
		this.activePagePosition = activePagePosition;
	}
	
	
	
	
}
