/*
 * Pulls message and logo changes from two server endpoints and mirrors them into the local ORMLite
 * database. fetchMessagesSync reads the config row and a stored version, fetches the public list
 * and then the private list for the current user. Each entry of a response's "sections" array is
 * sent by its title to a helper that upserts its "updated" entries and removes its "deleted" ids.
 * After each list is processed, the response's "last-version" is saved to preferences. Any
 * exception stops the remaining work and yields false.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.models.mainmodels.MMChatModel;
import com.zalsano.nextel.models.mainmodels.MMOtherModel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.models.relations.MMmodelTags;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the sync off the UI thread through BaseAsyncTask, whose Boolean result is the sync's
 * success flag.
 */
public class FetchNetworkingMessagesTask extends BaseAsyncTask<Boolean> {

    /**
     * CLIENT_VERSION_FILE names the SharedPreferences file, and the two keys in it hold, as
     * strings, the last-version values from the public and private responses.
     */
    public static final String CLIENT_VERSION_KEY = "client_version";
    public static final String PRIVATE_VERSION_KEY = "private_version";
    public static final String CLIENT_VERSION_FILE = "mm_version";

    public FetchNetworkingMessagesTask(Context context, boolean isNeedDialog) {
        super(context, isNeedDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // OpenHelperManager reference-counts the helper, so each getHelper must be paired with
        // releaseHelper; the finally block releases it even when the sync throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return fetchMessagesSync(getContext(), helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Static, so a caller that already holds a helper can run the sync synchronously; true only
     * when both requests and all section handling finish without an exception.
     */
    public static boolean fetchMessagesSync(Context context, SQLiteDataHelper helper) {
        try {
            // The config is the row with id 0; if it is absent, queryForId gives null and the call
            // on config below throws, which the catch turns into false.
            ConfigModel config = helper.getConfigDAO().queryForId(0);
            SharedPreferences sp = context.getSharedPreferences(CLIENT_VERSION_FILE, Context.MODE_PRIVATE);
            // With nothing stored the default "0" is used, so the first run sends version 0.
            String clientVersion = sp.getString(CLIENT_VERSION_KEY, "0");
            String privateVersion = sp.getString(PRIVATE_VERSION_KEY, "0");

            // Integer.valueOf parses the id string; a non-numeric id throws NumberFormatException,
            // which is caught below.
            int userId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO()));

            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", "860");
            // For example, with "17" stored, a template ending in "{version}" becomes a URL ending
            // in "17".
            String url = config.getMbMessagesListUrl().replace("{version}", clientVersion);
            String response = Network.doRequest(
                    new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders)).readResponse();
            JSONObject json = new JSONObject(response);
            // getJSONArray throws when "sections" is missing, which aborts before any version is
            // saved.
            JSONArray sections = json.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject tempJsonObject = sections.getJSONObject(i);
                String title = tempJsonObject.optString("title");
                // Titles are compared ignoring case; sections with other titles are skipped.
                if (title.equalsIgnoreCase("mm_messages")) {
                    fetchMMMessage(tempJsonObject, helper.getMessageMbDAO(), helper.getMMmodelTagsDAO());
                }
                if (title.equalsIgnoreCase("twitter_messages")) {
                    fetchTwitterMessage(tempJsonObject, helper.getMessageOtherDAO());
                }
                if (title.equalsIgnoreCase("logos")) {
                    fetchLogos(tempJsonObject, helper.getImageDAO());
                }
            }
            // A missing "last-version" stores "0". commit writes synchronously, so this version
            // stays saved even if the private request below fails.
            sp.edit().putString(CLIENT_VERSION_KEY, String.valueOf(json.optInt("last-version", 0))).commit();

            // Builds base/userId/0; for example, user 5 with base ".../private" gives
            // ".../private/5/0".
            url = String.format("%s/%d/%d", config.getMbPrivateMessagesListUrl(), userId, 0);
            response = Network.doRequest(
                    new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders)).readResponse();
            JSONObject privateJson = new JSONObject(response);
            sections = privateJson.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject tempJsonObject = sections.getJSONObject(i);
                String title = tempJsonObject.optString("title");
                if (title.equalsIgnoreCase("mm_private_messages")) {
                    fetchMMChatMessage(tempJsonObject, helper.getMessageChatDAO());
                }
                // Logos can come in both responses, and both go through the same helper.
                if (title.equalsIgnoreCase("logos")) {
                    fetchLogos(tempJsonObject, helper.getImageDAO());
                }
            }
            sp.edit().putString(PRIVATE_VERSION_KEY, String.valueOf(privateJson.optInt("last-version", 0))).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Applies every updated entry before any deletion, so an id listed in both ends up deleted. An
     * entry without a "fields" object makes optJSONObject return null, and the resulting
     * NullPointerException reaches the caller's catch.
     */
    private static void fetchMMMessage(JSONObject mmMessages, RuntimeExceptionDao<MMmodel, Integer> dao,
                                       RuntimeExceptionDao<MMmodelTags, Integer> mmModelTagsDAO) throws JSONException {
        MMmodel tempMmodel;
        int id;
        JSONObject updElement;
        JSONArray updatedJson = mmMessages.optJSONArray("updated");
        JSONArray deletedJson = mmMessages.optJSONArray("deleted");
        if (updatedJson != null && updatedJson.length() > 0) {
            for (int i = 0; i < updatedJson.length(); i++) {
                updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
                id = updElement.optInt("id");
                // Loads the stored row when one exists; each field set below is overwritten, and
                // any absent key gives optInt or optLong 0 or optString "".
                tempMmodel = dao.queryForId(id);
                if (tempMmodel == null)
                    tempMmodel = new MMmodel();
                tempMmodel.setId(id);
                tempMmodel.setText(updElement.optString("text"));
                tempMmodel.setMessageType(updElement.optInt("type"));
                tempMmodel.setCreated(updElement.optLong("created-at"));
                // The key is read exactly as "modifid-at"; when absent the modified time becomes
                // 0.
                tempMmodel.setModified(updElement.optLong("modifid-at"));
                tempMmodel.setAuthorId(updElement.optInt("author-id"));
                tempMmodel.setForeignauthor(updElement.optString("foreign-author"));
                tempMmodel.setAuthorname(updElement.optString("author-name"));
                tempMmodel.setImage(updElement.optInt("logo-id"));
                // An absent parentMessageId becomes -1.
                tempMmodel.setParentMessageId(updElement.optInt("parentMessageId", -1));

                // The message's tags are replaced as a whole: every stored tag row for this
                // message is removed first, so a payload without "tags" leaves the message with
                // none.
                mmModelTagsDAO.delete(mmModelTagsDAO.queryForEq("MMmodelModel", tempMmodel.getId()));
                if (updElement.has("tags")) {
                    JSONArray tags = updElement.getJSONArray("tags");
                    for (int j = 0; j < tags.length(); j++) {
                        JSONObject tagData = tags.getJSONObject(j);
                        MMmodelTags tag = new MMmodelTags();
                        tag.setTagId(tagData.optInt("id"));
                        tag.setMMmodel(tempMmodel.getId());
                        // A tag without "order" gets Integer.MAX_VALUE, the largest int.
                        tag.setSN(tagData.optInt("order", Integer.MAX_VALUE));
                        mmModelTagsDAO.createOrUpdate(tag);
                    }
                }

                dao.createOrUpdate(tempMmodel);
            }
        }

        if (deletedJson != null && deletedJson.length() > 0) {
            for (int i = 0; i < deletedJson.length(); i++) {
                // optInt gives 0 for a non-numeric entry; the idExists check skips any id not
                // stored.
                id = deletedJson.optInt(i);
                if (dao.idExists(id)) {
                    dao.deleteById(id);
                    // The message's tag rows are removed along with the message.
                    mmModelTagsDAO.delete(mmModelTagsDAO.queryForEq("MMmodelModel", id));
                }
            }
        }
    }

    /**
     * Same update-then-delete pattern for private chat messages, without tags but with recipient
     * id and name.
     */
    private static void fetchMMChatMessage(JSONObject mmMessages, RuntimeExceptionDao<MMChatModel, Integer> dao) {
        MMChatModel tempModel;
        int id;
        JSONObject updElement;
        JSONArray updatedJson = mmMessages.optJSONArray("updated");
        JSONArray deletedJson = mmMessages.optJSONArray("deleted");
        if (updatedJson != null && updatedJson.length() > 0) {
            for (int i = 0; i < updatedJson.length(); i++) {
                updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
                id = updElement.optInt("id");
                tempModel = dao.queryForId(id);
                if (tempModel == null)
                    tempModel = new MMChatModel();
                tempModel.setId(id);
                tempModel.setText(updElement.optString("text"));
                tempModel.setMessageType(updElement.optInt("type"));
                tempModel.setCreated(updElement.optLong("created-at"));
                tempModel.setForeignauthor(updElement.optString("foreign-author"));
                tempModel.setAuthorId(updElement.optInt("author-id"));
                tempModel.setAuthorname(updElement.optString("author-name"));
                tempModel.setRecipientId(updElement.optInt("recipient-id"));
                tempModel.setRecipientName(updElement.optString("recipient-name"));
                tempModel.setImage(updElement.optInt("logo-id"));
                tempModel.setParentMessageId(updElement.optInt("parentMessageId", -1));

                dao.createOrUpdate(tempModel);
            }
        }

        if (deletedJson != null && deletedJson.length() > 0) {
            for (int i = 0; i < deletedJson.length(); i++) {
                id = deletedJson.optInt(i);
                if (dao.idExists(id)) {
                    dao.deleteById(id);
                }
            }
        }
    }

    /**
     * Same pattern for the twitter_messages section; only id, creation time, foreign author, type
     * and text are set.
     */
    private static void fetchTwitterMessage(JSONObject twitterMessages, RuntimeExceptionDao<MMOtherModel, Integer> dao) {
        MMOtherModel tempMmodel;
        int id;
        JSONObject updElement;
        JSONArray updatedJson = twitterMessages.optJSONArray("updated");
        JSONArray deletedJson = twitterMessages.optJSONArray("deleted");
        if (updatedJson != null && updatedJson.length() > 0) {
            for (int i = 0; i < updatedJson.length(); i++) {
                updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
                id = updElement.optInt("id");
                tempMmodel = dao.queryForId(id);
                if (tempMmodel == null)
                    tempMmodel = new MMOtherModel();
                tempMmodel.setId(id);
                tempMmodel.setCreated(updElement.optLong("created-at"));
                tempMmodel.setForeignauthor(updElement.optString("foreign-author"));
                tempMmodel.setMessageType(updElement.optInt("type"));
                // Html.fromHtml turns markup into plain text, so "a &amp; b" is stored as "a & b".
                tempMmodel.setText(Html.fromHtml(updElement.optString("text")).toString());
                // Always -1, whatever the payload holds.
                tempMmodel.setParentMessageId(-1);
                dao.createOrUpdate(tempMmodel);
            }
        }

        if (deletedJson != null && deletedJson.length() > 0) {
            for (int i = 0; i < deletedJson.length(); i++) {
                id = deletedJson.optInt(i);
                if (dao.idExists(id)) {
                    dao.deleteById(id);
                }
            }
        }
    }

    /**
     * Each updated logo is a new ImageModel holding only id and link, and it replaces any stored
     * row with that id.
     */
    private static void fetchLogos(JSONObject logos, RuntimeExceptionDao<ImageModel, Integer> dao) {
        ImageModel tempMmodel;
        JSONObject updElement;
        JSONArray updatedJson = logos.optJSONArray("updated");
        JSONArray deletedJson = logos.optJSONArray("deleted");
        if (updatedJson != null && updatedJson.length() > 0) {
            for (int i = 0; i < updatedJson.length(); i++) {
                tempMmodel = new ImageModel();
                updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
                tempMmodel.setId(updElement.optInt("id"));
                tempMmodel.setUrl(updElement.optString("link"));
                NetworkRequest imageRequest = new NetworkRequest(tempMmodel.getUrl());
                try {
                    // The image is saved to a file keyed by the logo id before the row is written;
                    // if the download throws, the row is not saved and the loop moves on to the
                    // next logo.
                    Network.downloadImage(ImageUtils.getImageFile(tempMmodel.getId()), imageRequest);
                    dao.createOrUpdate(tempMmodel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (deletedJson != null && deletedJson.length() > 0) {
            for (int i = 0; i < deletedJson.length(); i++) {
                int id = deletedJson.optInt(i);
                if (dao.idExists(id)) {
                    // The image file is deleted before its row, and only for ids that exist in the
                    // table.
                    ImageUtils.deleteImage(id);
                    dao.deleteById(id);
                }
            }
        }
    }
}
