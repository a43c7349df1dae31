package com.welvelia.database.tables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.KeyValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DatabaseHelper contains tools to manage database, and this derives from SQLiteOpenHelper
 * This extends SQLiteOpenHelper for the sake of simplicity,
 * we won't make use of methods onCreate() and onUpgrade()
 * Instead we copy the empty database from the application assets into the
 * database directory as an SQLITE database file, then open it when necessary and
 * keep a reference to the database as a static field
 * This is our global reference and should be closed when no longer needed
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // the name of the database file
    private static String databaseName = "XCODB.db";

    /**
     * A single shared connection for the process; null means closed, and openDatabase reopens it
     * lazily.
     */
    private static SQLiteDatabase database = null;

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Context reference for data base management
     */
    protected final Context context;

    private static String databasePath;

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, 1);
        this.context = context;
        // Each construction overwrites the static path, so the static methods depend on a helper
        // having been created first.
        databasePath = CacheDirs.dbDir + databaseName;
    }

    public static void init() {
        // Nothing to initialise
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static String getDatabasePath() {
        return databasePath;
    }

    /**
     * Installing from assets, which means the db is reset
     * The cached content is cleared and the empty database is copied
     *
     * @throws IOException
     */
    private void installFromAssets(String assetsPath) throws IOException {
        Log.i(TAG, "Clean content and install empty database");
        // The cache is cleared together with the database so the content files cannot point at
        // rows that have been wiped.
        CacheDirs.clearCache();
        CacheDirs.createDirectories(assetsPath);
        copyFromAssets();
    }

    /**
     * Check if database exists or not
     *
     * @return true if exists, false otherwise
     */
    public static boolean databaseFileExists() {
        File i = new File(databasePath);
        return (i.exists());
    }

    public static void openDatabase() {
        // Opening is skipped when a connection is already held, so calling this twice is harmless;
        // after closeDatabase it opens again.
        if (database == null) {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public static void closeDatabase() {
        Log.i(TAG, "Force Database Close");
        if (database != null) {
            database.close();
        }
        // Cleared even if the connection was already null, so the next openDatabase always opens a
        // new connection.
        database = null;
    }

    /**
     * Check if database exists and copies it from assets if not found
     */
    public void checkInstall(String assetsPath) {
        File sf = new File(databasePath);
        Log.i(TAG, "Check DB File <" + databasePath + "> Present Copy From Assets if not");
        // Only a missing file is handled; an existing but outdated file is left to
        // checkSchemaVersion and checkAppUpdate.
        if (!sf.exists()) {
            try {
                installFromAssets(assetsPath);
            } catch (IOException e) {
                Log.e(TAG, "Error while creating databasse file:" + e.toString());
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.sdcard);
                final AlertDialog dialog = builder.create();
                builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di,
                                        int which) {
                        dialog.dismiss();
                        // Ends the process because the app cannot continue without a database
                        // file.
                        System.exit(0);
                    }
                });
                builder.show();
            }
        }
    }


    /**
     * This code checks if the current file (installed) is compatible with this app version,
     * by comparing the DBSchemaVersion contained in the database file with the required one.
     * If the installed schema is older, the database is replaced with the one from the assets
     */
    public void checkSchemaVersion(String currentDBSchemaVersion, String assetsPath) {
        String currentSchemaVersion = null;
        // check the XCO_SYSTEM table for the DBSchemaVersion
        KeyValue[][] vals = TableGateway.queryRows("Select DBSchemaVersion FROM XCO_SYSTEM WHERE SystemID = 1");
        // A missing value and the literal text "null" are both treated as unknown; the database is
        // then kept.
        if (vals != null && vals[0][0].value != null && !vals[0][0].value.toString().equalsIgnoreCase("null")) {
            currentSchemaVersion = vals[0][0].value.toString();
        }
        if (currentSchemaVersion != null && !currentSchemaVersion.equalsIgnoreCase("null")) {
            if (currentSchemaVersion.startsWith("V") || currentSchemaVersion.startsWith("v")) {
                //skip the "V" prefix if present
                currentSchemaVersion = currentSchemaVersion.substring(1, currentSchemaVersion.length());
            }
        }
        if (currentDBSchemaVersion != null && !currentDBSchemaVersion.equalsIgnoreCase("null")) {
            if (currentDBSchemaVersion.startsWith("V") || currentDBSchemaVersion.startsWith("v")) {
                //skip the "V" prefix if present
                currentDBSchemaVersion = currentDBSchemaVersion.substring(1, currentDBSchemaVersion.length());
            }
        }
        if (currentSchemaVersion != null && !currentSchemaVersion.equalsIgnoreCase("null") && currentDBSchemaVersion != null && !currentDBSchemaVersion.equalsIgnoreCase("null")) {
            Log.i(TAG, "Database version different: current schema:" + currentSchemaVersion + " required schema version:" + currentDBSchemaVersion);
            // The comparison is between strings, character by character, so "10" sorts before "9";
            // version parts must have equal widths.
            if (currentSchemaVersion.compareTo(currentDBSchemaVersion) < 0) {
                try {
                    Log.i(TAG, "Database schema versions different, replace current with Asset");
                    // The connection is closed before the file is overwritten, so no open handle
                    // keeps using the old file.
                    closeDatabase();
                    installFromAssets(assetsPath);
                } catch (Exception e) {
                    Log.e(TAG, "Exception installing empty database:" + e.getLocalizedMessage());
                }
            }
        }
    }


    /**
     * Replaces the database when the app package is newer than the install time registered in the database
     */
    public void checkAppUpdate(String assetsPath) {
        // check the install time of the app & the time the DB was last copied
        long appLastInstalled;
        KeyValue[][] vals = TableGateway.queryRows("Select InstallDateInSecs FROM XCO_SYSTEM WHERE SystemID = 1");
        // this is the value that was registered during the last check
        long prevRegisteredAppLastInstalled = 0;
        if (vals != null && vals[0][0].value != null && !vals[0][0].value.toString().equalsIgnoreCase("null")) {
            try {
                prevRegisteredAppLastInstalled = Long.parseLong(vals[0][0].value.toString());
            } catch (Exception e) {
            }
        }

        // get the modification time of the installed app package
        String sourceDir = context.getApplicationInfo().sourceDir;
        File AppFile = new File(sourceDir);
        // Milliseconds are turned into seconds to match the stored InstallDateInSecs, for example
        // 1700000000123 ms gives 1700000000.
        appLastInstalled = AppFile.lastModified() / 1000;

        Log.i(TAG, "Checking to see if app has been updated: this:" + appLastInstalled + " last registered:" + prevRegisteredAppLastInstalled);

        // A stored value of 0, meaning the first run or an unreadable value, only records the time
        // and keeps the database.
        if (prevRegisteredAppLastInstalled > 0 && appLastInstalled > prevRegisteredAppLastInstalled) {
            try {
                Log.i(TAG, "App has been updated, clean out content and replace DB");
                closeDatabase();
                installFromAssets(assetsPath);
            } catch (IOException e) {
                Log.e(TAG, "Exception replacing database after app update:" + e.getLocalizedMessage());
                // the install time is not registered, so the replacement is tried again next time
                return;
            }
        }

        // register the current install time for the next check
        TableGateway.executeSql("UPDATE XCO_SYSTEM SET InstallDateInSecs=" + appLastInstalled + " WHERE SystemID=1");
    }

    /**
     * This method will attempt to copy the empty database from assets as .db file
     * to the database path
     *
     * @throws IOException
     */
    public void copyFromAssets() throws IOException {
        Log.i(TAG, "Copying Empty Database from Assets");
        InputStream i = context.getAssets().open(databaseName);
        String outFileName = databasePath;
        OutputStream o = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int nr = -1;
        // read returns -1 at the end of the stream; a return of 0 would also stop the loop.
        while ((nr = i.read(buffer)) > 0) {
            o.write(buffer, 0, nr);
        }
        o.flush();
        o.close();
        i.close();
    }

    /**
     * Not used: the database file is copied from the assets instead of being created here
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
