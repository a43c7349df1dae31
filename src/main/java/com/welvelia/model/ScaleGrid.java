/*
 * Maps a point through a warped grid made of vertical lines. Each ScaleGrid is one line at
 * originX, and its points list holds the mapped position of every stepY-spaced sample down that
 * line; parseVerticalLines fills that list. interpolatePoint takes a list of such lines and finds
 * the two that bracket the point horizontally. It then picks the two samples on each line that
 * bracket the point vertically and blends those four corners into the mapped point.
 */
package com.welvelia.model;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ScaleGrid
{
  private static final String TAG = ScaleGrid.class.getSimpleName();
  
  /**
   * Entry i is the mapped position of the sample at y = i * stepY on this line.
   */
  public ArrayList<Point> points;
  public int originX;
  public int stepY;
  
  public ScaleGrid()
  {
  }
  
  @SuppressWarnings("rawtypes")
  public static Point interpolatePoint(Point sp, ArrayList lines)
  {
    int leftVl = 0;
    int rightVl = 0;
    
    int leftHrYA = 0;
    int rightHrYA = 0;
    int leftHrYB = 0;
    int rightHrYB = 0;
    
    Point tl = new Point(0,0);
    Point tr = new Point(0,0);
    Point bl = new Point(0,0);
    Point br = new Point(0,0);
    
    Log.i(TAG,"Scaled point:("+sp.x+","+sp.y+")");
    
    ScaleGrid gL = null;
    
    // Assumes the lines are in ascending originX order: gL ends as the last line left of the point
    // before the first line at or right of it. A stepY of 0 throws ArithmeticException.
    Iterator<ScaleGrid> lIt = lines.iterator();
    while ( lIt.hasNext() )
    {
      ScaleGrid gI = lIt.next();
      if (gI.originX < sp.x )
      {
        gL = gI;
        continue;
      }
      rightVl = gI.originX;

      int hIndx = (int)(sp.y / gI.stepY );
      int hIndxn = hIndx + 1;

      if ( hIndx >= gI.points.size() ) break;
      if ( hIndxn >=  gI.points.size() ) break;

      Log.i(TAG,String.format("Right x2:%d  vertical:- upper:%d lower:%d", rightVl, (hIndx * gI.stepY),(hIndxn * gI.stepY)));
 
      tr = (Point)gI.points.get(hIndx);
      br = (Point)gI.points.get(hIndxn);

      rightHrYA = hIndx * gI.stepY;
      rightHrYB = hIndxn * gI.stepY;
      
      // With no line to the left, or too few samples below the point, the loop stops with some
      // corners still at (0,0), and the point is returned unchanged.
      if ( gL == null ) break; // uh-oh... we can't wrap!

      leftVl = gL.originX; 

      hIndx = (int)(sp.y / gL.stepY );
      hIndxn = hIndx + 1;

      if ( hIndx >= gL.points.size() ) break;
      if ( hIndxn >=  gL.points.size() ) break;

      Log.i(TAG,String.format("Left x1:%d vertical:- upper:%d lower:%d", leftVl, (hIndx * gL.stepY),(hIndxn * gL.stepY)));
      tl = (Point)gL.points.get(hIndx);
      bl = (Point)gL.points.get(hIndxn);


      leftHrYA = hIndx * gL.stepY;
      leftHrYB = hIndxn * gL.stepY;

      // we found it.
      break;

    }
    
    Log.i(TAG,String.format("Top left:%d,%d  Right:%d,%d",
                  tl.x, tl.y, tr.x, tr.y));
    Log.i(TAG,String.format("Botm left:%d,%d  Right:%d,%d",
                  bl.x, bl.y, br.x, br.y));
    
    // A corner at exactly (0,0) counts as not found; tl is not checked.
    if ( ( tr.x != 0.0f || tr.y != 0.0f )
        && ( bl.x != 0.0f || bl.y != 0.0f )
        && ( br.x != 0.0f || br.y != 0.0f ) )
    {
      double prWidth = (double)rightVl - (double)leftVl;
      
      // Example: left line at x 0 and right line at 100, both with stepY 100, and the point
      // (50,150), so pSx is 0.5 and both vertical fractions are 0.5. With tl (0,100), bl (0,200),
      // tr (110,100) and br (110,220), finalX = 0 + (110 - 0) × 0.5 = 55 and finalY = 100 + (210 -
      // 100) × 0.5 = 155.
      float pSx = (float)( sp.x - leftVl) / (float)prWidth;

      float pSyLf = (float)(sp.y - leftHrYA) / (float)(leftHrYB - leftHrYA);
      float pSyRt = (float)(sp.y - rightHrYA) / (float)(rightHrYB - rightHrYA);

      // The vertical fraction is blended between the left and right cells by pSx, since the two
      // lines may use different stepY values.
      float pSy = pSyLf + ( ( pSyRt - pSyLf) * pSx);

      Log.i(TAG,String.format("Prorate Ratios: x:%f y%f (yL:%f, yR:%f)", pSx, pSy, pSyLf, pSyRt));

      float raw = (tl.x + ( (bl.x - tl.x) * pSyLf ));
      float leftX = raw;
      raw = (tr.x + ( (br.x - tr.x) * pSyRt ));
      float rightX = raw;


      float finalX = (leftX + ( ( rightX - leftX) * pSx) );

      Log.i(TAG,String.format("leftX:%f, rightX:%f, finalX:%f", leftX,rightX,finalX));
      
      raw = (float)(tl.y + ( (tr.y - tl.y) * pSx ));
      leftX = raw;
      raw = (float)(bl.y + ( (br.y - bl.y) * pSx ));
      rightX = raw;

      float finalY = leftX + ((rightX - leftX) * pSy);
      
      Log.i(TAG,String.format("Final point (x,y): (%f,%f)", finalX,finalY));
      
      // The int casts truncate the result toward zero.
      sp = new Point((int)finalX,(int)finalY);
    }
    
    return sp;
  }

  /**
   * Entries are "x,y" pairs separated by ';', and spaces around a number make an entry malformed.
   * A malformed entry still adds (0,0), so later entries keep their index-to-y position. A null
   * list leaves points as it was; any other input replaces it.
   */
  public void parseVerticalLines(String segList)
  {
    if  ( segList != null )
    {
      points = new ArrayList<Point>();

      String [] strings = segList.split(";");

      for ( int i = 0; i < strings.length; i++)
      {
        String frm = strings[i];
        int y;
        int x;
        String [] xy = frm.split(",");

        if ( xy.length == 2 )
        {
          try
          {
            x = Integer.parseInt(xy[0]);
            y = Integer.parseInt(xy[1]);
          }
          catch (Exception e )
          {
            x = 0;
            y = 0;
            Log.e(TAG,"Parse Vertical Line exception:"+e.getLocalizedMessage());
          }

        }
        else
        {
          x = 0;
          y = 0;
        }


        Point p = new Point(x,y);

        points.add(p);
      }
    }
  }

}
