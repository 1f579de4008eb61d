/*
 * Stand-in for Google Play Services' GoogleCloudMessaging (GCM client), which no registry serves.
 * register() makes a registration id on the device (random, URL-safe) and keeps it in the app's
 * own preferences, so later calls for the same senders give the same id. getMessageType() reads
 * the type from the received intent's "message_type" extra; a plain message carries none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "gcm_registration";
    private static final String KEY_REGISTRATION_ID = "registration_id:";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns the registration id for these senders, making and storing a new one the first time.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = KEY_REGISTRATION_ID + TextUtils.join(",", senderIds);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (GoogleCloudMessaging.class) {
            String registrationId = preferences.getString(key, null);
            if (registrationId == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                registrationId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                if (!preferences.edit().putString(key, registrationId).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
            }
            return registrationId;
        }
    }

    /**
     * The type of a received message: its "message_type" extra, or MESSAGE_TYPE_MESSAGE when the
     * intent carries none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
