/*
 * Builds a local copy of a program's web folder and fills it with that folder's include files. The
 * constructor sets the program and web-folder IDs, lets ProgramWebFolderTable fill the descriptor
 * from the row for that pair, and then resolves the configuration XML file through
 * OtherAssetLoader. buildWebFolderInTempDirectory wipes and recreates the target directory, copies
 * in each include file tagged with this web-folder ID, and finally writes the persisted-values
 * JavaScript file. copyImageFNIntoTempDirectory reads the directory field that the build sets, so
 * it belongs after a build.
 */
package com.welvelia.activities.common.html.cordova;

import android.content.Context;
import android.util.Log;

import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.model.DownloadItem;
import com.welvelia.model.ProgramDescriptor;
import com.welvelia.content.db.IncludeFileQueries;
import com.welvelia.database.tables.ProgramWebFolderTable;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class WebFolder extends ProgramDescriptor {
  private static final String TAG = WebFolder.class.getSimpleName();
  
  /**
   * This identifies the specific directory into which the web folder
   * is built.
   */
  public String directory = null;

  /** 
   * Full path name to the configuration XML file.
   */
  public String configXMLPath = null;

  /**
   * The two IDs are assigned before the table lookup runs. configXMLPath is resolved only when
   * configXMLFN is non-null after that lookup, and otherwise it stays null.
   */
  public WebFolder(Context context, long anXCOProgramId, long aWebFolderId) {
    this.programID = anXCOProgramId;
    this.webFolderID = aWebFolderId;
    new ProgramWebFolderTable().setWebFolder(this)
      .findByProgramAndWebFolder(anXCOProgramId, aWebFolderId);

    if (configXMLFN != null) {
      this.configXMLPath = new OtherAssetLoader(context)
        .getFile(configXMLFN);
    }
    
  }
  
  public String buildWebFolderInTempDirectory(Context aContext)
      throws IOException {
    // Recreate the web folder directory
    String webFolderRoot = CacheDirs.webFolder(this.webFolderID);
    // The name is appended straight onto the cache root with only its spaces removed. For example,
    // a name of "My Folder" gives root + "MyFolder".
    this.directory = webFolderRoot +
                     this.name.replace(" ", "");
    File directory  = new File(this.directory);

    // Deleting first means files from an earlier build never survive into this one. mkdir creates
    // only the last level, so the cache root must already exist.
    if (directory.exists()) {
      CacheDirs.deleteFile(directory);
    }
    if (!directory.exists()) {
      directory.mkdir();
    }

    // Copy all the IncludeIn files of this web folder
    Vector<DownloadItem> includeIns =
      IncludeFileQueries.getIncludeFiles(this.programID);
    // The query returns include files for the whole program. The webFolderId check below keeps
    // only those that belong to this folder.
    if (includeIns != null) {
      Iterator<DownloadItem> iter = includeIns.iterator();
      OtherAssetLoader oal = new OtherAssetLoader(aContext);

      while (iter.hasNext()) {
        DownloadItem item = iter.next();
        if(item.webFolderId == this.webFolderID) {
          String asset;
             asset = oal.getFile(item.assetFileName);
          // A null asset means the loader returned no local file, and the item is skipped without
          // a log entry.
          if (asset != null) {
            // Find the subfolder for this file, if it has one and create the
            // directory path before the file is copied into it.
            String dirPath = this.directory + ((item.subfolder == null)? "" : "/" + item.subfolder);
            File dir = new File (dirPath);
            if (!dir.exists()) {
              dir.mkdirs();
            }
            Log.i(TAG, "Include file:" + item.includeFileName + " at path:" + dirPath);
            File    targetFile = new File(dirPath, item.includeFileName);
            File    f          = new File(asset);

            // The old file is removed before the copy, so the target holds only the newly copied
            // bytes.
            targetFile.delete();
            FileUtils.copyFile(f, targetFile);
          }
        }
      }
    }
    // This runs after every include file is copied, even when the include query returned null.
    new XCOJavascript().createJavascriptPersistedValuesIncludeFile(this.directory);
    return this.directory;
  }

  /**
   * The image is copied into this.directory under the loader's current file name. A null imageFN
   * or a missing asset does nothing, and a copy failure is only logged.
   */
  public void copyImageFNIntoTempDirectory(Context aContext, String imageFN) {
    if ( imageFN != null ) {
      File targetFolder  = new File(this.directory);
      ImageAssetLoader oal         = new ImageAssetLoader(aContext, imageFN);
      String       asset       = oal.fetchCurrentFile();
      if (asset != null) {
        File    targetFile = new File(targetFolder, oal.getCurrentFileName());
        File    f          = new File(asset);

        targetFile.delete();
        try {
          FileUtils.copyFile(f, targetFile);
        } catch (IOException e) {
          Log.e(TAG, "Exception copying file");
        }
      }
    }
  }
}
