// Stand-in for com.android.remote.asset.stream.AssetStreamSource (third-party, not published on any registry):
// a source that opens an asset by file name. The expansion zip (ZipResourceFile) is one.
package com.android.remote.asset.stream;

import java.io.IOException;
import java.io.InputStream;

public interface AssetStreamSource {
    /** Opens the named asset, or returns null when the source does not hold it. */
    InputStream openStream(String fileName) throws IOException;
}
