/*
 * Stand-in for JTwitter's Twitter (JTwitter is served by no registry): the posting side of the
 * stand-in Twitter service. It needs a client signed in with the stand-in OAuthSignpostClient, and
 * records each post (status text, retweet or media post) on the device, in memory, with an id of
 * its own. getStatus() answers a recorded status, or for an id it has not recorded a status known
 * only by that id (the stand-in has no remote timeline). Texts over 140 characters and missing
 * media files are refused.
 */
package winterwell.jtwitter;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Twitter {

    private static final int MAX_LENGTH = 140;
    private static final List<Status> POSTED = new ArrayList<>();
    private static long lastId = System.currentTimeMillis();

    public static class Status {

        private final BigInteger id;
        private final String text;
        private final String user;
        private final File media;
        private final Status retweetOf;
        private final Date createdAt;

        Status(BigInteger id, String text, String user, File media, Status retweetOf) {
            this.id = id;
            this.text = text;
            this.user = user;
            this.media = media;
            this.retweetOf = retweetOf;
            this.createdAt = new Date();
        }

        public BigInteger getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Status " + id + " by " + user + " at " + createdAt
                    + (retweetOf != null ? " retweet of " + retweetOf.id : "")
                    + (media != null ? " media " + media.getName() : "")
                    + ": " + text;
        }
    }

    private final String name;
    private final OAuthSignpostClient client;

    public Twitter(String name, OAuthSignpostClient client) {
        this.name = name;
        this.client = client;
    }

    /** The given name, or else the signed-in account's screen name. */
    public String getScreenName() {
        return name != null ? name : client.getScreenName();
    }

    public Status updateStatus(String text) {
        checkSignedIn();
        checkLength(text);
        return record(new Status(nextId(), text, getScreenName(), null, null));
    }

    public Status getStatus(Number id) {
        checkSignedIn();
        BigInteger wanted = new BigInteger(id.toString());
        synchronized (POSTED) {
            for (Status status : POSTED) {
                if (status.id.equals(wanted)) {
                    return status;
                }
            }
        }
        return new Status(wanted, null, null, null, null);
    }

    public Status retweet(Status status) {
        checkSignedIn();
        return record(new Status(nextId(), status.text, getScreenName(), null, status));
    }

    public Status updateStatusWithMedia(String text, BigInteger inReplyToStatusId, File media) {
        checkSignedIn();
        checkLength(text);
        if (media == null || !media.isFile()) {
            throw new IllegalArgumentException("No media file: " + media);
        }
        return record(new Status(nextId(), text, getScreenName(), media, null));
    }

    /** What was posted through the stand-in service so far, oldest first. */
    public static List<Status> getPostedStatuses() {
        synchronized (POSTED) {
            return new ArrayList<>(POSTED);
        }
    }

    private void checkSignedIn() {
        if (client == null || !client.isAuthorised()) {
            throw new IllegalStateException("Not signed in");
        }
    }

    private static void checkLength(String text) {
        if (text != null && text.codePointCount(0, text.length()) > MAX_LENGTH) {
            throw new IllegalArgumentException("Status over " + MAX_LENGTH + " characters");
        }
    }

    private static Status record(Status status) {
        synchronized (POSTED) {
            POSTED.add(status);
        }
        return status;
    }

    private static synchronized BigInteger nextId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return BigInteger.valueOf(lastId);
    }
}
