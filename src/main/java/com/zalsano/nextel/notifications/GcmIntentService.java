/*
 * Turns each incoming GCM data message into a local notification. onHandleIntent reads the
 * "message" extra, a JSON string, and sendNotification routes it. A push with metadata uses the
 * metadata type to pick a screen and a notification id range; for invitations and user matches it
 * also writes to the database and sends an app broadcast. A push without metadata is deduplicated
 * by a SHA-1 of title, message and id, stored as a PushNotificationModel, broadcast and shown. The
 * receiver's wake lock is released only after this work returns, which is why the user-match case
 * waits on a latch.
 */
package com.zalsano.nextel.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.InfoActivity;
import com.zalsano.nextel.activities.NetworkingActivity;
import com.zalsano.nextel.activities.ProgramActivity;
import com.zalsano.nextel.activities.SuggestAndSwipeActivity;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.task.AsyncTaskCompat;
import com.zalsano.nextel.models.mainmodels.InvitationModel;
import com.zalsano.nextel.models.mainmodels.MMUserMatchesModel;
import com.zalsano.nextel.models.mainmodels.PushNotificationModel;
import com.zalsano.nextel.models.mainmodels.TempPushNotificationModel;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.StringToSHA1;
import com.zalsano.nextel.utils.ViewUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Broadcast actions sent after a push is handled. The matched-user and invitation names are
     * passed through ActivityUnits.buildCustomIntentAction before sending.
     */
    public static final String PUSH_ARRIVED_ACTION = "com.zalsano.nextel.NEW_PUSH";
    public static final String ACTION_MATCHED_USERS_NOTIFICATION = "MATCHED_USERS_NOTIFICATION";
    public static final String ACTION_INVITATION_NOTIFICATION = "INVITATION_NOTIFICATION";
    public static final String NOTIFICATION_BROADCAST = "com.zalsano.nextel.notifications_broadcast";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                try {
                    // Only regular messages reach sendNotification. A JSON error there is logged,
                    // and the wake lock is still released below.
                    sendNotification(extras.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Nothing happens for empty data, when not logged in, or when the user turned push
     * notifications off in the settings. "title" and "message" are required,
     * and a missing key throws JSONException to the caller. "notificationId" defaults to 0.
     */
    private void sendNotification(String data) throws JSONException {
        if (!TextUtils.isEmpty(data) && ViewUtils.isLoggedInToApp(this)
                && SettingsController.getInstance().isPushNotificationsEnabled()) {

            // Runs for each push that passes the checks above, before the data is parsed.
            ViewUtils.deleteAllConnectionBetweenEventsAndPush(this);

            JSONObject jData = new JSONObject(data);

            // Arrival time in milliseconds. It stamps the stored model and, cast to int, becomes
            // the id of a plain notification.
            long timestamp = System.currentTimeMillis();

            String title = jData.getString("title");
            String message = jData.getString("message");
            int id = jData.optInt("notificationId");

            final PushNotificationModel model = new PushNotificationModel();
            model.setTimeStamp(timestamp);
            model.setTitle(title);
            model.setMessage(message);
            model.setId(id);
            // A missing metadata key yields null here and sends the push down the
            // plain-notification branch.
            model.setMetadata(jData.optString("metadata", null));
            if (model.getMetadata() != null) {
                Log.e("FetchMMUserMatches", "Push for networking. metadata=" + model.getMetadata());
                try {
                    JSONObject metaDataJSON = new JSONObject(model.getMetadata());
                    int notificationId;
                    // Each type gets its own id base, so notifications of different types don't
                    // replace each other while ids stay below 1000000. For example, messageId 42
                    // gives 1000042 for a message, and userId 42 gives 2000042 for a chat. An
                    // unknown type shows nothing, and any metadata error is logged by the catch
                    // below.
                    switch (metaDataJSON.getInt("type")) {

                        case 0: // user messages
                            notificationId = 1000000 + metaDataJSON.getInt("messageId");
                            Intent intent = new Intent(this, NetworkingActivity.class);
                            intent.putExtra("ShowMessage", true);
                            intent.putExtra("message_id", metaDataJSON.getInt("messageId"));
                            processNetworkingMessageIntent(intent, notificationId,
                                    title, message);
                            break;
                        case 1: // user chats
                            notificationId = 2000000 + metaDataJSON.getInt("userId");
                            intent = new Intent(this, NetworkingActivity.class);
                            intent.putExtra("ShowChat", true);
                            intent.putExtra("user_id", metaDataJSON.getInt("userId"));
                            processNetworkingMessageIntent(intent, notificationId,
                                    title, message);
                            break;
                        case 2: // invitations
                            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
                            try {
                                int invitationId = metaDataJSON.getInt("invitationId");
                                InvitationModel invite = new InvitationModel();
                                invite.setId(invitationId);
                                List<InvitationModel> invitations = dbHelper.getInvitationsDao().queryBuilder().
                                        where().eq("_id", invitationId).query();
                                if (!invitations.isEmpty()) invite = invitations.get(0);
                                // Keeps the stored unread flag. An invitation not yet stored
                                // counts as new with state UNKNOWN. The row is then written from
                                // the stored object, or from a fresh one when none is stored.
                                invite.setIsNew(invitations.isEmpty() || invitations.get(0).isNew());
                                if (invitations.isEmpty()) invite.setState(InvitationModel.State.UNKNOWN);
                                dbHelper.getInvitationsDao().createOrUpdate(invite);
                            } finally {
                                if (dbHelper != null) OpenHelperManager.releaseHelper();
                            }
                            // Invitation notifications are keyed by the metadata userId, so two
                            // invitations carrying the same userId share one notification slot.
                            notificationId = 3000000
                                    + metaDataJSON.getInt("userId");
                            intent = new Intent(this, ProgramActivity.class);
                            intent.putExtra("ShowInvitations", true);
                            processNetworkingMessageIntent(intent, notificationId,
                                    title, message);
                            // Sent only after the invitation row has been written above.
                            sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, ACTION_INVITATION_NOTIFICATION)));
                            break;
                        case 3: // user matches
                            // Unlike the other types, the match notification is posted from the
                            // task's onComplete, and only when an own user id above 0 was found.
                            notificationId = 4000000 + metaDataJSON.getInt("userId");
                            intent = new Intent(this, SuggestAndSwipeActivity.class);
                            Log.i("FetchMMUserMatches", String.format("Puss for user match. Title=%s; Message=%s", title, message));
                            Bundle b = new Bundle();
                            b.putInt("id", notificationId);
                            b.putString("title", title);
                            b.putString("message", message);
                            // The latch holds this worker thread until onComplete runs. This keeps
                            // onHandleIntent from returning, and releasing the wake lock, before
                            // the match is saved and shown.
                            final CountDownLatch matchSaved = new CountDownLatch(1);
                            new SaveUsersMatchTask(this, intent, b) {
                                @Override
                                public void onComplete(Intent intent, Bundle b, int thisUserId) {
                                    if (getThisUserId() > 0) {
                                        intent.putExtra("current_user_id", getThisUserId());
                                        intent.putExtra("show_matches", true);
                                        processIntentWithParentStack(intent, b.getInt("id"),
                                                b.getString("title"), b.getString("message"));
                                        sendBroadcast(new Intent(ActivityUnits
                                                .buildCustomIntentAction(getContext(), ACTION_MATCHED_USERS_NOTIFICATION)));
                                    }
                                    matchSaved.countDown();
                                }
                            }.safeExecute(metaDataJSON.getInt("userId"));
                            // An interrupt makes await throw, and the catch below logs it.
                            matchSaved.await();
                            break;
                        case 4: // users list update
                            notificationId = 5000000 + metaDataJSON.getInt("userId");
                            // Passes no intent, so the notification opens no screen when tapped.
                            processNetworkingMessageIntent(null, notificationId,
                                    title, message);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Plain pushes are deduplicated by hashing title, message and id joined together.
                // For example, "Hi", "Doors open" and 7 hash the text "HiDoors open7", and a
                // second push with the same three values is dropped.
                boolean isNew = true;

                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
                try {
                    RuntimeExceptionDao<TempPushNotificationModel, Integer> tempDao =
                            dbHelper.getRuntimeExceptionDao(TempPushNotificationModel.class);

                    String sha1 = "";
                    try {
                        sha1 = StringToSHA1.SHA1(String.format("%s%s%d", title, message, id));
                        isNew = tempDao.queryBuilder().where().eq("push_sha1", sha1).query().isEmpty();
                    } catch (Exception e) {
                        // If hashing or the lookup fails, the push is treated as already seen and
                        // nothing is shown.
                        isNew = false;
                        e.printStackTrace();
                    }

                    // Also blocks a push whose hash came back empty, so nothing is stored or shown
                    // for it.
                    if (isNew && !sha1.isEmpty()) {
                        try {
                            TempPushNotificationModel tempModel = new TempPushNotificationModel();
                            tempModel.setSha1(sha1);
                            // The hash row is written first, so a repeat of this push is skipped
                            // even if a later step fails.
                            tempDao.createOrUpdate(tempModel);

                            List<PushNotificationModel> models = dbHelper.getPushNotificationDao().queryBuilder().
                                    where().eq("_id", id).query();

                            // Keeps the unread flag of a stored notification with the same id, and
                            // a first arrival counts as unread.
                            if (models.isEmpty()) {
                                model.setIsNew(true);
                            } else {
                                model.setIsNew(models.get(0).isNew());
                            }

                            dbHelper.getPushNotificationDao().createOrUpdate(model);
                            sendBroadcast(new Intent(PUSH_ARRIVED_ACTION));
                            sendBroadcast(new Intent(NOTIFICATION_BROADCAST));
                            Intent intent = new Intent(this, InfoActivity.class);
                            intent.putExtra("open_notifications", true);

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            // Request code 0 and flags 0 make every plain push share one
                            // PendingIntent, which carries the same extra anyway.
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(title)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(message))
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setContentIntent(contentIntent);

                            // Casting the millisecond time to int keeps its low 32 bits, giving
                            // each push its own notification id so earlier ones are not replaced.
                            mNotificationManager.notify((int) timestamp, mBuilder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                }

            }
        }
    }

    /**
     * Shows a notification under notificationId, replacing any earlier one with that id. A given
     * intent gets ReloadData and CLEAR_TOP, and its PendingIntent uses the notification id as
     * request code, so each id keeps its own extras. With a null intent, the notification opens
     * nothing.
     */
    private void processNetworkingMessageIntent(Intent messageIntent, int notificationId,
                                                String notificationTitle, String notificationMessage) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setAutoCancel(true);

        if (messageIntent != null) {
            messageIntent.putExtra("ReloadData", true);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, messageIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Builds a back stack from the activity's declared parents, so Back from the opened screen
     * leads to its parent. Request code 0 with FLAG_UPDATE_CURRENT means the newest match push
     * rewrites the extras of the shared PendingIntent. It adds vibration and the default sound,
     * unlike the other notifications, and shows nothing for a null intent.
     */
    private void processIntentWithParentStack(@Nullable Intent messageIntent, int notificationId,
                                                String notificationTitle, String notificationMessage) {
        if (messageIntent != null) {
            messageIntent.putExtra("ReloadData", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(messageIntent.getComponent());
            stackBuilder.addNextIntent(messageIntent);
            PendingIntent contentIntent = stackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(notificationTitle)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationMessage))
                    .setContentText(notificationMessage)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            // Pattern in milliseconds: wait 200, vibrate 300, pause 200.
            mBuilder.setVibrate(new long[]{200, 300, 200});
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Stores a match between the own user and the pushed user in the background. It then hands the
     * intent and bundle it was given back to onComplete, together with the resolved own user id.
     */
    private abstract class SaveUsersMatchTask extends AsyncTaskCompat<Integer, Void, Void> {
        private Context mContext;
        /**
         * Written in doInBackground and read by onComplete. It stays 0 if the id lookup or parse
         * fails.
         */
        private int thisUserId;
        private Intent intent;
        private Bundle data;

        public SaveUsersMatchTask(Context context, Intent intent, Bundle data) {
            mContext = context;
            this.data = data;
            this.intent = intent;
        }

        public Context getContext() {
            return mContext;
        }

        public int getThisUserId() {
            return thisUserId;
        }

        @Override
        protected final Void doInBackground(Integer... params) {
            boolean isNew = false;
            int otherUserId = params[0];

            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
            try {
                // A "-1" result parses to -1 and skips the save. A non-numeric result throws and
                // leaves thisUserId at 0.
                thisUserId = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
                if (thisUserId > 0 && otherUserId > 0) {
                    List<MMUserMatchesModel> matches = dbHelper.getMMUserMatchesDAO().queryBuilder().where().eq(
                            "this_user", thisUserId).and().eq("other_user",
                            otherUserId).query();
                    // A match counts as new if none is stored yet or the stored one is still
                    // unread.
                    if (matches.isEmpty() || matches.get(0).isNew()) {
                        isNew = true;
                    }
                    // createIfNotExists leaves an existing row untouched, so the flag computed
                    // above only matters for a first insert.
                    dbHelper.getMMUserMatchesDAO().createIfNotExists(new MMUserMatchesModel(
                            thisUserId, otherUserId, isNew));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return null;
        }

        public abstract void onComplete(Intent intent, Bundle data, int thisUserId);

        @Override
        protected final void onPostExecute(Void aVoid) {
            onComplete(intent, data, getThisUserId());
        }

        /**
         * Also reports completion, so the latch waiting in sendNotification is released even when
         * the task is cancelled.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            onComplete(intent, data, getThisUserId());
        }
    }

}
