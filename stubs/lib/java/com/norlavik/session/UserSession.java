/*
 * Stand-in for the indoor-positioning SDK's UserSession (the SDK cannot be had): the one session
 * of the process. userId is sent as the x-indoors-uid header of the SDK's requests; it is a random
 * id made when the process first uses the session, or the user name the app gives the SDK's
 * Builder.
 */
package com.norlavik.session;

import java.util.UUID;

public enum UserSession {
    INSTANCE;

    public volatile String userId = UUID.randomUUID().toString();
}
