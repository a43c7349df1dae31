/*
 * Gives tests the app's database, freshly installed and opened, plus a way to run an XML string
 * through one of the app's SAX handlers. install closes any open database first, so it can be
 * called before every test.
 */
package com.welvelia.database;

import android.content.Context;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.xml.XmlValueHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/** The tests' set-up of the app's database (installed from assets/XCODB.db as XCOApplication does, then opened) and feed parsing. */
public class TestDatabase {

    public static void install(Context context) {
        // The cache directories are initialised before the database is touched.
        CacheDirs.init(context);
        // Closing first ensures an install after an earlier test does not keep a handle to the
        // previous database.
        DatabaseHelper.closeDatabase();
        new DatabaseHelper(context).checkInstall("");
        DatabaseHelper.openDatabase();
    }

    /** Parses a feed with the app's handler, as the sync does; true when the handler finished. */
    public static boolean parse(String xml, XmlValueHandler handler) throws Exception {
        // The result is the handler's own finished flag, so a feed that parses without error but
        // is never marked finished by the handler still returns false.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler.isFinished();
    }
}
