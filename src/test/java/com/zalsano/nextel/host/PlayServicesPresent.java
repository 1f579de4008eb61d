package com.zalsano.nextel.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A phone with Google Play services installed: the real Play Services library asks the phone,
 * and the phone answers that they are available. The start command's phone has them; a test
 * names this shadow in its @Config where it needs them.
 */
@Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
public class PlayServicesPresent {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
