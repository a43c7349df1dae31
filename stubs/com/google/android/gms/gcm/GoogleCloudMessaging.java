// Stand-in for Google Cloud Messaging (play-services-gcm) com.google.android.gms.gcm.GoogleCloudMessaging: not served.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Behaves as on a device without a push service: registration fails with SERVICE_NOT_AVAILABLE,
 * so no registration id is ever handed out. Incoming intents are read as GCM would read them.
 */
public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Unlike the real client, which returns a registration id when Play services can register,
        // this always throws and ignores the sender ids.
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    /** The intent's "message_type" extra; a plain message (no type) is "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
