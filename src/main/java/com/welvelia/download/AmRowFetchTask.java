/*
 * Downloads the XML for one content row in the background, parses it with GuideContentParser, and
 * reports the outcome to a listener on the UI thread. doInBackground hands off to fetchRow. The
 * status string it returns passes through onPostExecute into onRowResult, which maps "success" to
 * 1 and anything else, including null, to 0. Each HTTP fetch is timed with a RequestLog. The log
 * is started before the download and either stopped after parsing or finished with the exception
 * text.
 */
package com.welvelia.download;

import android.content.Context;
import android.os.AsyncTask;

import com.welvelia.activities.common.OnGetAMRowCompleteListener;
import com.welvelia.content.db.RequestLog;
import com.welvelia.xml.GuideContentParser;
import com.welvelia.net.FileDownloader;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AmRowFetchTask extends AsyncTask {

    private static final String TAG = AmRowFetchTask.class.getSimpleName();
    private Context context;
    private int rowType;
    private long rowId;
    private OnGetAMRowCompleteListener listener;

    public AmRowFetchTask(Context context, int rowType, long rowId, OnGetAMRowCompleteListener listener) {
        this.context = context;
        this.rowType = rowType;
        this.rowId = rowId;
        this.listener = listener;
    }

    /**
     * Returns "success", "error", or null. Null means the built URL did not start with "http", so
     * nothing was downloaded, parsed or logged.
     */
    protected String fetchRow(Void... voids) {
        String status = null;
        RequestLog request = new RequestLog();
        try {
            String url = UrlBuilder.getInstance().getContentUrl(rowType, String.valueOf(rowId));

            // Encoded spaces are turned back into literal spaces before the URL is checked and
            // downloaded.
            url = GeneralUtils.replaceAll(url, "%20", " ");

            GuideContentParser handler = new GuideContentParser(context);

            if (url.startsWith("http")) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // GuideContentParser matches on localName, which needs a namespace-aware parser
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                // request path without scheme and host
                String[] a = url.split("/");
                String requestURL = a[4];
                for (int i = 5; i < a.length; i++) {
                    requestURL += "/" + a[i];
                }

                //----- Start of request log section ---------
                request.start(requestURL);
                //---------------- End -------------------------

                String cacheFile = CacheDirs.nextParsingCachePath();
                // The body is saved to a fresh parsing-cache file, read back for parsing, and then
                // deleted.
                File parsedFile = new File(cacheFile);
                FileDownloader d = new FileDownloader(cacheFile);
                d.downloadTo(url);

                // The byte length of the downloaded file is the value recorded through
                // setStatusCode.
                request.setStatusCode((int) parsedFile.length());

                sp.parse(new InputSource(new FileInputStream(parsedFile)), handler);
                if (parsedFile.exists()) {
                    parsedFile.delete();
                }

                //----- Start of request log section ---------
                request.stop();
                //---------------- End -------------------------
                status = "success";
            }
        } catch (Exception e) {
            // Any failure while building the URL, downloading or parsing ends here, so the
            // listener still receives a result.
            e.printStackTrace();

            //----- Start of request log section ---------
            request.finish(e.toString());
            //---------------- End -------------------------

            status = "error";
        }
        return status;
    }

    protected void onRowResult(String status) {
        if (listener != null) {
            // The null status for non-http URLs fails equalsIgnoreCase and is reported as 0.
            listener.onGetAMRowComplete(("success".equalsIgnoreCase(status)) ? 1 : 0, status);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the worker thread. fetchRow does not use the parameters it is handed.
        return fetchRow((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        String status = (String) o;
        onRowResult(status);
    }

}
