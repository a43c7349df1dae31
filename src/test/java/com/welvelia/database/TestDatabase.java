package com.welvelia.database;

import android.content.Context;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;

/** The tests' set-up of the app's database: installed from assets/XCODB.db as XCOApplication does, then opened. */
public class TestDatabase {

    public static void install(Context context) {
        CacheDirs.init(context);
        DatabaseHelper.closeDatabase();
        new DatabaseHelper(context).checkInstall("");
        DatabaseHelper.openDatabase();
    }
}
