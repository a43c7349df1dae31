/*
 * Finds the typeface for one font among the include files recorded for a flow, and keeps it for
 * later reads. The caller builds it with a family name and an optional id, calls loadTypeface with
 * the flow id, then reads getTypeface, which stays null until a load succeeds.
 */
package com.welvelia.model;

import android.content.Context;
import android.graphics.Typeface;

import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.content.db.IncludeFileQueries;

import java.util.Iterator;
import java.util.Vector;

public class CustomFont
{ 
  private static final String TAG = CustomFont.class.getSimpleName();
  private String familyName;
  private String fontId;
  private String filePath;
  private Typeface typeface;
  
  public CustomFont(String famName, String idString)
  {
    familyName = famName;
    fontId = idString;
  }
  
  public String getFamilyName()
  {
    return familyName;
  }
  
  /**
   * Walks the flow's include files and loads the first entry that matches either by id (when
   * fontId is set) or by family name. Both tests run on each entry, so an earlier family match
   * beats a later id match. Returns false when the list is null or nothing matches.
   */
  public boolean loadTypeface(Context context, long flowId)
  {
    
    Vector<DownloadItem> incFiles = IncludeFileQueries.getIncludeFiles(flowId);
    
    if ( incFiles != null )
    {
      Iterator<DownloadItem> iIt = incFiles.iterator();
      OtherAssetLoader aLoader = new OtherAssetLoader(context);
      while ( iIt.hasNext() )
      {
        DownloadItem dItem = iIt.next();
        
        if ( fontId != null && fontId.equals(dItem.itemId))
        {
          filePath = aLoader.getLocalPath(dItem.fileName);
          typeface = Typeface.createFromFile(filePath);
          return typeface != null;
        }
        else if ( familyName.equals(dItem.fontFamily) )
        {
          filePath = aLoader.getLocalPath(dItem.fileName);
          typeface = Typeface.createFromFile(filePath);
          return typeface != null;
        }
      }
    }
    
    return false;
  }
  
  public Typeface getTypeface()
  {
    return typeface;
  }
  
}
