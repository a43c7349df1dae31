/*
 * Parses a compact style string for a menu row into pixel areas, text settings and colours, then
 * applies them to views. The constructor parses the string and vertically centres single-line
 * title and subtitle boxes. The caller then calls scaleWidth once with the screen width, which
 * scales every area from a 320-wide design and resolves negative offsets measured from the right
 * edge. The apply methods read these fields to style text views, image views and buttons. The two
 * icon methods cache their scaling matrices and share the bitmap fields, so the last call owns
 * them.
 */
package com.welvelia.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;

import java.util.HashMap;

public class MenuItemStyle
{
  private static final String TAG = MenuItemStyle.class.getSimpleName();

  private static final int ALIGN_LEFT = 1;
  private static final int ALIGN_CENTER = 2;
  private static final int ALIGN_RIGHT = 3;

  /**
   * Set only when a HEIGHT entry is present; no other entry sets it.
   */
  public boolean hasStyle = false;

  public int height;

  public boolean hasImageArea;
  /**
   * Areas are {x, y, width, height}, as buildLayoutParams and fixNegativeOffsets read them, and
   * all stay zero until a matching entry is parsed.
   */
  public int[] imageArea = new int[] { 0, 0, 0, 0 };

  public boolean hasTitleArea;
  public int[] titleArea = new int[] { 0, 0, 0, 0 };
  public int titleTextSize;
  public int titleLines = 1;
  public Typeface titleFont = null;
  /**
   * Opaque black by default, kept when no colour entry parses.
   */
  public int titleColor = 0xFF000000;
  public boolean titleAllCaps;
  public int titleAlign;

  public boolean hasSubTitleArea;
  public int[] subTitleArea = new int[] { 0, 0, 0, 0 };
  public int subTitleTextSize;
  public int subTitleLines = 1;
  public Typeface subTitleFont = null;
  public int subTitleColor = 0xFF000000;
  public boolean subTitleAllCaps;
  public int subTitleAlign;

  public boolean hasMapIconArea;
  public int[] mapIconArea = new int[] {0,0,0,0};

  public boolean hasSubExpIcon;
  public int[] subExpIconArea = new int[] {0,0,0,0};

  /**
   * When set by ANDROIDDONOTSCALEWIDTH=1, scaleWidth skips scaling and only resolves negative
   * offsets.
   */
  private boolean doNotScaleWidth;
  /**
   * Guards scaleWidth so the areas are scaled once; a second pass would multiply them by the
   * factor again.
   */
  private boolean widthScaled = false;

  public int evenBgColor = 0;
  public int oddBgColor = 0;
  public boolean isSelectable = false;
  public boolean hasDisclosure = false;

  /**
   * Built from the first drawable passed to each icon method and then reused, so later drawables
   * of a different intrinsic size get the first one's scale.
   */
  private Matrix iconMatrix;
  private Matrix expIconMatrix;
  /**
   * Shared by applyButtonIcon and applyExpansionIcon; each call overwrites both.
   */
  private Bitmap sourceBitmap;
  private Bitmap scaledBitmap;
  private AppConfig appConfig;
  
  public MenuItemStyle(Context context, String styleData, AppConfig thisConfig)
  {
    appConfig = thisConfig;
    if  ( styleData != null ) 
    {
      parseStyle(context, styleData );
      // Centring needs the text box (size plus a third of it for spacing) to be more than 2 pixels
      // shorter than the area. Example: TSIZE 15 gives a gap of 5; with an area height of 40, 22 <
      // 40, so y moves down by (40 - 20) / 2 = 10 and the height becomes 20. Multi-line titles
      // keep their area.
      int vGap = titleTextSize / 3;

      if ( hasTitleArea )
      {
        if ( ( (titleTextSize + vGap) + 2 ) < titleArea[3] )
        {
          if ( titleLines == 1 )
          {
            int voffs = (titleArea[3] - (titleTextSize + vGap) ) / 2;
            titleArea[1] = titleArea[1] + voffs;
            titleArea[3] = titleTextSize + vGap;
          }
        }
      }

      if ( hasSubTitleArea )
      {
        // The gap is recomputed from the subtitle size, and the same centring rule as for the
        // title applies.
        vGap = subTitleTextSize / 3;
        if ( ( (subTitleTextSize + vGap) + 2 ) < subTitleArea[3] )
        {
          if ( subTitleLines == 1 )
          {
            int voffs = (subTitleArea[3] - (subTitleTextSize + vGap) ) / 2;
            subTitleArea[1] = subTitleArea[1] + voffs;
            subTitleArea[3] = subTitleTextSize + vGap;
          }
        }
      }
    }
  }

  /**
   * Entries are NAME=VALUE pairs separated by ':'. Names keep only letters and '#' and are
   * upper-cased; values keep only letters, digits, ',' and '-', so spaces and dots are dropped
   * ("1.5" becomes "15"). A second '=' in a pair is ignored, pairs with an empty name or value are
   * skipped, and a repeated name keeps its last value. Example: "height=60:TArea=10,5,200,30"
   * gives HEIGHT→60 and TAREA→10,5,200,30.
   */
  private void parseStyle(Context context, String styleData )
  {
    hasStyle = false;
    
    if ( styleData != null )
    {
      HashMap<String,String> props = new HashMap<String,String>();

      boolean inVar = true;
      StringBuffer varName = new StringBuffer();
      StringBuffer varValue = new StringBuffer();

      for(int i=0; i< styleData.length(); i++ )
      {
        char cx = styleData.charAt(i);

        switch ( cx )
        {
          case '=':
            if ( inVar ) inVar = false;
            break;
          case ':':
            if ( varName.length() > 0 &&
                varValue.length() > 0 )
            {
              props.put(varName.toString().toUpperCase(),varValue.toString().trim());
            }
            varName = new StringBuffer();
            varValue = new StringBuffer();
            inVar = true;
            break;
          default:
            if ( inVar )
            {
              if ( Character.isLetter(cx) || cx == '#' ) varName.append(cx);
            }
            else
            {
              if ( cx == ',' || cx == '-' || Character.isLetterOrDigit(cx))
              {
                varValue.append(cx);
              }
            }
            break;
        }
      }
      // catch the last section
      if ( varName.length() > 0 &&
          varValue.length() > 0 )
      {
        props.put(varName.toString().toUpperCase(),varValue.toString().trim());
      }

      // Height is clamped to 10..200 before scaling; a non-numeric value parses to 0 and so
      // becomes 10.
      String hVal = props.get("HEIGHT");
      if  ( hVal != null )
      {
        height = parseIntSafe(hVal);
        if ( height < 10 ) height = 10;
        if ( height > 200 ) height = 200;
        hasStyle = true;
      }

      hVal = props.get("IAREA");
      if ( hVal != null )
      {
        imageArea = parseIntArea(hVal);
        hasImageArea = true;
        // An image area with a zero or negative width or height is turned off.
        if ( imageArea[2] <= 0 || imageArea[3] <= 0 ) hasImageArea = false;
      }

      hVal = props.get("TAREA");
      if ( hVal != null )
      {
        hasTitleArea = true;
        titleArea = parseIntArea(hVal);
        hVal = props.get("T#LINES");
        if ( hVal != null )
        {
          titleLines =parseIntSafe(hVal);
        }

        hVal = props.get("TFONT");
        // loadFont never returns null, so whenever TAREA is present the title font is set, to
        // Typeface.DEFAULT if TFONT is missing or fails to load.
        Typeface font = loadFont(context, hVal);
        if ( font != null )
        {
          titleFont = font;
        }

        hVal = props.get("TSIZE");
        if ( hVal != null )
        {
          titleTextSize = parseIntSafe(hVal);
        }

        // Read after TSIZE, so ANDROIDTSIZE wins when both are given.
        hVal = props.get("ANDROIDTSIZE");
        if ( hVal != null )
        {
          titleTextSize = parseIntSafe(hVal);

        }

        hVal = props.get("TCOLOR");
        if ( hVal != null )
        {
          // Color.parseColor throws on a bad hex value, so the default colour is kept then.
          try
          {
            titleColor = Color.parseColor("#"+hVal);
          }
          catch(IllegalArgumentException e)
          {
            Log.e(TAG,"Bad title color:"+hVal);
          }
        }

        // Any TALIGN other than R or C, or none at all, means left.
        titleAlign = ALIGN_LEFT;
        hVal = props.get("TALIGN");
        if ( hVal != null )
        {
          if ( hVal.equalsIgnoreCase("R")) titleAlign = ALIGN_RIGHT;
          else if ( hVal.equalsIgnoreCase("C")) titleAlign = ALIGN_CENTER;
        }

        hVal = props.get("TCAPS");
        if ( hVal != null )
        {
          // Only the exact value "1" enables caps; any other value leaves it false.
          if ( hVal.equals("1") ) titleAllCaps = true;
        }


        // Zero width disables the title, but a negative width is kept, because fixNegativeOffsets
        // treats it as a distance from the right edge.
        if ( titleArea[2] == 0 || titleArea[3] <= 0) hasTitleArea = false;

      }

      hVal = props.get("SAREA");
      if ( hVal != null )
      {
        hasSubTitleArea = true;
        subTitleArea  = parseIntArea(hVal);
        // The subtitle keys mirror the title keys with an S prefix, and ANDROIDSSIZE likewise
        // overrides SSIZE.
        hVal = props.get("S#LINES");
        if ( hVal != null )
        {
          subTitleLines =parseIntSafe(hVal);
        }

        hVal = props.get("SFONT");
        Typeface font = loadFont(context, hVal);
        if ( font != null )
        {
          subTitleFont = font;
        }

        hVal = props.get("SSIZE");
        if ( hVal != null )
        {
          subTitleTextSize = parseIntSafe(hVal);
        }

        hVal = props.get("ANDROIDSSIZE");
        if ( hVal != null )
        {
          subTitleTextSize = parseIntSafe(hVal);
        }

        hVal = props.get("SCOLOR");
        if ( hVal != null )
        {
          try
          {
            subTitleColor = Color.parseColor("#"+hVal);
          }
          catch(IllegalArgumentException e)
          {
            Log.e(TAG,"Bad subtitle color:"+hVal);
          }
        }

        subTitleAlign = ALIGN_LEFT;
        hVal = props.get("SALIGN");
        if ( hVal != null )
        {
          if ( hVal.equalsIgnoreCase("R")) subTitleAlign = ALIGN_RIGHT;
          else if ( hVal.equalsIgnoreCase("C")) subTitleAlign = ALIGN_CENTER;
        }

        hVal = props.get("SCAPS");
        if ( hVal != null )
        {
          if ( hVal.equals("1") ) subTitleAllCaps = true;
        }



        if ( subTitleArea[2] == 0 || subTitleArea[3] <= 0 ) hasSubTitleArea = false;
      }

      hVal = props.get("MAPICONAREA");
      if ( hVal != null )
      {
        // Map and expansion icon areas are enabled as soon as their key appears, with no size
        // check, unlike the image, title and subtitle areas.
        hasMapIconArea = true;
        mapIconArea =  parseIntArea(hVal);
      }

      hVal = props.get("SUBEXPICONAREA");
      if ( hVal != null )
      {
        hasSubExpIcon = true;
        subExpIconArea = parseIntArea(hVal);

        Log.i(TAG,"Has SubExpIcon:" + hasSubExpIcon + " Icon area:" +
            subExpIconArea[0] + "," + subExpIconArea[1] + "," +
            subExpIconArea[2] + "," + subExpIconArea[3]);
      }

      hVal = props.get("ANDROIDDONOTSCALEWIDTH");
      if ( hVal != null )
      {
        if ( hVal.equals("1") ) doNotScaleWidth = true;
      }

      hVal = props.get("SS");
      if( hVal != null )
      {
        if ( hVal.equals("1") ) isSelectable = true;
      }

      hVal = props.get("DISCLOSURE");
      if ( hVal != null )
      {
        // Accepts "1" or YES in any case.
        if ( hVal.equals("1")|| hVal.equalsIgnoreCase("YES") )
        {
          hasDisclosure = true;
        }
      }

      hVal = props.get("BGCOLOREVEN");
      if ( hVal != null )
      {
        try
        {
          // Background colours stay 0, fully transparent, when absent or unparseable.
          evenBgColor = Color.parseColor("#"+hVal);
        }
        catch(IllegalArgumentException e)
        {
          Log.e(TAG,"Bad even background color:"+hVal);
        }
      }

      hVal = props.get("BGCOLORODD");
      if ( hVal != null)
      {
        try
        {
          oddBgColor = Color.parseColor("#"+hVal);
        }
        catch(IllegalArgumentException e)
        {
          Log.e(TAG,"Bad odd background color:"+hVal);
        }
      }


      Log.i(TAG,"Menu Item Style="+hasStyle+
          " height="+height+
          " Is image:"+hasImageArea+
          " image area:"+
          imageArea[0]+","+
          imageArea[1]+","+
          imageArea[2]+","+
          imageArea[3]+
          " isTitle:"+hasTitleArea+
          " title area:"+
          titleArea[0]+","+
          titleArea[1]+","+
          titleArea[2]+","+
          titleArea[3]+
          " textsize:"+titleTextSize+
          " alignment"+titleAlign+
          " color:"+titleColor+
          " isSubTitle:"+hasSubTitleArea+
          " title area:"+
          subTitleArea[0]+","+
          subTitleArea[1]+","+
          subTitleArea[2]+","+
          subTitleArea[3]+
          " textsize:"+subTitleTextSize+
          " alignment"+subTitleAlign+
          " color:"+subTitleColor
          );
    }

  }
  
  /**
   * Splits up to four comma-separated integers into {x, y, width, height}. Empty or non-numeric
   * fields stay 0 but still advance the slot, and anything after a fourth comma is ignored.
   * Example: "10,,200" gives {10, 0, 200, 0}, and "1,2,3,4,5" gives {1, 2, 3, 4}.
   */
  public static int [] parseIntArea(String areaString)
  {
    int[] area = new int[] {0,0,0,0};
    
    int pos = 0;
    StringBuffer sb;
    sb = new StringBuffer();
    for (int i=0; i < areaString.length() && pos < 4; i++)
    {
       char ch = areaString.charAt(i);
       
       if ( ch == ',' )
       {
         if ( sb.length() > 0 )
         {
          area[pos] = parseIntSafe(sb.toString().trim());
         }
         pos++;
         sb = new StringBuffer();
       }
       else
       {
         sb.append(ch);
       }
    }

    if ( sb.length() > 0 )
    {
      area[pos] = parseIntSafe(sb.toString().trim());
    }

       
    return area;
  }

  /**
   * Always returns a typeface, falling back to Typeface.DEFAULT when nothing loads or an exception
   * is thrown. Other family names are loaded through CustomFont using appConfig.programId as the
   * flow id.
   */
  private Typeface loadFont(Context context, String val)
  {
    Typeface myFont = null;
    if ( val != null )
    {
      try
      {
        Log.d(TAG,"Font value:"+val);
        if ( val.equalsIgnoreCase("Arial") )
        {
          myFont = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        }
        else if ( appConfig.activeFlow != null &&
            appConfig.activeFlow.getFamilyName() != null )
        {
          // A name equal to the active flow's family reuses the typeface that object holds instead
          // of searching the include files.
          if ( appConfig.activeFlow.getFamilyName().equalsIgnoreCase(val))
          {
            myFont = appConfig.activeFlow.getTypeface();
          }
          else
          {
            // If CustomFont finds no matching file, its typeface stays null, and the fallback
            // below replaces it.
            CustomFont cusFont = new CustomFont(val,null);
            cusFont.loadTypeface(context,appConfig.programId);
            myFont = cusFont.getTypeface();
          }
        }
      }
      catch(Exception e)
      {
        Log.e(TAG,"Exception getting font:"+e.getLocalizedMessage());
      }
    }

    if ( myFont == null )
    {
      myFont =  Typeface.DEFAULT;
    }

    return myFont;
  }

  /**
   * Float counterpart of parseIntArea with the same slot rules; unparseable fields become 0.0.
   */
  public static float [] parseFloatArea(String areaString)
  {
    float[] area = new float[] {0.0f,0.0f,0.0f,0.0f};
    
    int pos = 0;
    StringBuffer sb;
    sb = new StringBuffer();
    for (int i=0; i < areaString.length() && pos < 4; i++)
    {
       char ch = areaString.charAt(i);
       
       if ( ch == ',' )
       {
         if ( sb.length() > 0 )
         {
          area[pos] = parseFloatSafe(sb.toString().trim());
         }
         pos++;
         sb = new StringBuffer();
       }
       else
       {
         sb.append(ch);
       }
    }
    if ( sb.length() > 0 )
    {
      area[pos] = parseFloatSafe(sb.toString().trim());
    }
       
    return area;
  }
  
  /**
   * Returns 0 for any value Integer.parseInt rejects, including null, so callers cannot tell a bad
   * value from a real zero.
   */
  static private int parseIntSafe(String value)
  {
    int rv = 0;
    
    try
    {
      rv = Integer.parseInt(value);
    }
    catch(Exception e)
    {
    }
    
    return rv;
  }

  static private float parseFloatSafe(String value)
  {
    float rv = 0.0f;
    
    try
    {
      rv = Float.parseFloat(value);
    }
    catch(Exception e)
    {
    }
    
    return rv;
  }
  
  /**
   * Sizes the view from the area's width and height converted from dp with ScreenDims.dp2px.
   * Places it with top and left margins taken from the area's x and y, measured from the parent's
   * top-left corner.
   */
  public RelativeLayout.LayoutParams buildLayoutParams( int[] area )
  {
    RelativeLayout.LayoutParams iPara = new RelativeLayout.LayoutParams(ScreenDims.dp2px(area[2]),ScreenDims.dp2px(area[3]));
    iPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    iPara.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iPara.addRule(RelativeLayout.CENTER_VERTICAL);
    iPara.setMargins(ScreenDims.dp2px(area[0]), ScreenDims.dp2px(area[1]),0,0);

    return iPara;
  }

  public void scaleWidth(int screenWidth)
  {
    if ( !doNotScaleWidth )
    {
      if ( !widthScaled )
      {
        // The factor maps a 320-wide layout onto the screen and is used for both axes. Example: a
        // width of 480 gives 1.5, so a height of 60 becomes 90 and an area {10, 5, 200, 30}
        // becomes {15, 7, 300, 45}.
        float scaleF = (float)screenWidth / 320;
        Log.d( TAG,"Width Sscale is:"+scaleF);
        scaleArea(screenWidth,scaleF,scaleF);
        widthScaled = true;
      }
      else
      {
        Log.e( TAG,"Error has already been width scaled");
      }
    }
    else
    {
      fixNegativeOffsets(screenWidth);
    }
  }
  
  /**
   * The int casts truncate toward zero, and text sizes follow scaleX only. Calling this directly
   * bypasses the widthScaled guard in scaleWidth.
   */
  public void scaleArea(int screenWidth, float scaleX, float scaleY )
  {
    height =  (int)(height * scaleY);
    
    imageArea[0] = (int)(imageArea[0] * scaleX);
    imageArea[1] = (int)(imageArea[1] * scaleY);
    imageArea[2] = (int)(imageArea[2] * scaleX);
    imageArea[3] = (int)(imageArea[3] * scaleY);
    
    titleArea[0] = (int)(titleArea[0] * scaleX);
    titleArea[1] = (int)(titleArea[1] * scaleY);
    titleArea[2] = (int)(titleArea[2] * scaleX);
    titleArea[3] = (int)(titleArea[3] * scaleY);
    titleTextSize  = (int)(titleTextSize * scaleX);
    
    subTitleArea[0] = (int)(subTitleArea[0] * scaleX);
    subTitleArea[1] = (int)(subTitleArea[1] * scaleY);
    subTitleArea[2] = (int)(subTitleArea[2] * scaleX);
    subTitleArea[3] = (int)(subTitleArea[3] * scaleY);
    subTitleTextSize = (int)(subTitleTextSize * scaleX);

    mapIconArea[0] = (int)(mapIconArea[0] * scaleX);
    mapIconArea[1] = (int)(mapIconArea[1] * scaleY);
    mapIconArea[2] = (int)(mapIconArea[2] * scaleX);
    mapIconArea[3] = (int)(mapIconArea[3] * scaleY);

    subExpIconArea[0] = (int)(subExpIconArea[0] * scaleX);
    subExpIconArea[1] = (int)(subExpIconArea[1] * scaleY);
    subExpIconArea[2] = (int)(subExpIconArea[2] * scaleX);
    subExpIconArea[3] = (int)(subExpIconArea[3] * scaleY);



    // Negative offsets are resolved after scaling, so they are measured against the scaled sizes
    // and the given screen width.
    fixNegativeOffsets(screenWidth);
  }
  
  public void applyButtonIcon( ImageButton iView, Drawable iDraw)
  {
    // The cast throws ClassCastException if the drawable is not a BitmapDrawable.
    sourceBitmap = ((BitmapDrawable)iDraw).getBitmap();

    if ( sourceBitmap != null )
    {
      if ( iconMatrix ==  null )
      {
        iconMatrix = new Matrix();

        // The scale maps the drawable's intrinsic size onto the map icon area; for example, an
        // area width of 30 on a 60-wide drawable gives 0.5.
        double iW = mapIconArea[2] * 1.0;
        float scaleX = (float)( iW /(double)iDraw.getIntrinsicWidth() );
        float scaleY = (float)( (mapIconArea[3] * 1.0)/(double)iDraw.getIntrinsicHeight() );

        iconMatrix.postScale(scaleX, scaleY);
      }

      scaledBitmap = Bitmap.createBitmap(sourceBitmap,
          0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), iconMatrix, true);

      iView.setImageBitmap(scaledBitmap);
    }
  }

  public void applyExpansionIcon( ImageView iView, Drawable iDraw)
  {
    sourceBitmap = ((BitmapDrawable)iDraw).getBitmap();

    if ( sourceBitmap != null )
    {
      try
      {
        if ( expIconMatrix ==  null )
        {
          expIconMatrix = new Matrix();

          double iW = subExpIconArea[2] * 1.0;
          float scaleX = (float)( iW /(double)iDraw.getIntrinsicWidth() );
          float scaleY = (float)( (subExpIconArea[3] * 1.0)/(double)iDraw.getIntrinsicHeight() );

          // Unlike the button icon, the expansion icon's scale factors also pass through
          // ScreenDims.doubleDP2DoublePX.
          expIconMatrix.postScale((float)ScreenDims.doubleDP2DoublePX(scaleX),
              (float)ScreenDims.doubleDP2DoublePX(scaleY));
        }

        scaledBitmap = Bitmap.createBitmap(sourceBitmap,
            0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), expIconMatrix, true);

        iView.setImageBitmap(scaledBitmap);
      }
      catch(Exception e)
      {
        Log.e(TAG,"Exception rendering submenu expansion icon:"+e.getLocalizedMessage());
      }
    }
  }

  public void applyImageFromPath( ImageView iView, String imagePath )
  {
    // Drawable.createFromPath returns null for a file it cannot decode, which leaves the view
    // empty; CENTER_CROP fills the view and trims the overflow.
    Drawable img = Drawable.createFromPath(imagePath);
    iView.setScaleType(ScaleType.CENTER_CROP);
    iView.setImageDrawable(img);
  }
  
  public void applyTitleText( TextView cView, String titleText )
  {
    if ( titleAllCaps )
    {
      titleText = titleText.toUpperCase();
    }
    cView.setText(titleText);
    
    cView.setTextColor(titleColor);
    cView.setVisibility(View.VISIBLE);
    // TextView.setTextSize(float) takes scaled-pixel units, so the scaled title size is applied as
    // sp.
    cView.setTextSize(titleTextSize);
    cView.setEllipsize(TruncateAt.END);
    cView.setSingleLine(titleLines == 1);
    cView.setMaxLines(titleLines);
    // setLines fixes the view height at titleLines lines even for shorter text. applySubTitleText
    // does not call it, so a subtitle's height follows its text.
    cView.setLines(titleLines);
    cView.setTypeface(titleFont);


    if ( titleAlign == ALIGN_CENTER )
    {
      cView.setGravity(Gravity.CENTER);
    }
    else if ( titleAlign == ALIGN_RIGHT )
    {
      cView.setGravity(Gravity.RIGHT);
      // Right alignment also sets a shadow with radius 2, x offset 2, y offset 0 and colour 0.
      cView.setShadowLayer(2, 2, 0, 0);
    }
  }

  /**
   * Negative values count from the right edge of width. For image and icon areas, a negative x
   * becomes width + x - w; for example, width 320, x -10 and w 40 give 270, leaving 10 to the
   * right. For title and subtitle, a negative width becomes width + w - x; for example, width 320,
   * x 10 and w -20 give 290, ending 20 from the right. Areas whose flag is off are left unchanged.
   */
  public void fixNegativeOffsets(int width)
  {
    if( hasImageArea )
    {
      if ( imageArea[0] < 0 )
      {
        imageArea[0] = width + imageArea[0] - imageArea[2];
      }
    }

    if ( hasTitleArea )
    {
      if( titleArea[2] < 0 )
      {
        titleArea[2] = width + titleArea[2] - titleArea[0];
      }
    }

    if ( hasSubTitleArea )
    {
      if( subTitleArea[2] < 0 )
      {
        subTitleArea[2] = width + subTitleArea[2] - subTitleArea[0];
      }
    }

    if ( hasMapIconArea )
    {
      if ( mapIconArea[0] < 0 )
      {
        mapIconArea[0] = width + mapIconArea[0] - mapIconArea[2];
      }
    }

    if ( hasSubExpIcon )
    {
      if ( subExpIconArea[0] < 0 )
      {
        subExpIconArea[0] = width + subExpIconArea[0] - subExpIconArea[2];
      }
    }
  }
  
  public void applySubTitleText( TextView sView, String subTitleText )
  {
    if ( subTitleAllCaps )
    {
      subTitleText = subTitleText.toUpperCase();
    }
    sView.setText(subTitleText);
    sView.setVisibility(View.VISIBLE);
    sView.setTextColor(subTitleColor);
    sView.setEllipsize(TruncateAt.END);
    sView.setTextSize(subTitleTextSize );
    sView.setSingleLine(subTitleLines == 1);
    sView.setMaxLines(subTitleLines);
    sView.setTypeface(subTitleFont);

    if ( subTitleAlign == ALIGN_CENTER )
    {
      sView.setGravity(Gravity.CENTER);
    }
    else if ( subTitleAlign == ALIGN_RIGHT )
    {
      sView.setGravity(Gravity.RIGHT);
    }
  }

    public boolean customLayout;
    public int evenRowColor;
    public boolean hideDividers;
    public String imageRect;
    public int oddRowColor;
    public String rowHeight;
    public boolean showImage;
    public boolean showSubtitle;
    public boolean showTitle;
    public String subtitleRect;
    public String titleRect;
}
