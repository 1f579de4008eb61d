/*
 * Downloads the app's look-and-feel description as JSON in the background and stores it in the
 * local database as models, colors, images, parameters and localized titles. doInBackground reads
 * the config row, builds the request URL (with the last fetch time unless the database is being
 * initialized) and, unless the server answers 304, hands the homeScreen, application and m_twitter
 * sections to the fetch methods. Each fetch method follows one pattern per model: clearModel
 * deletes the rows owned by a fixed model id, then the parse helpers insert fresh rows for that
 * id, then the model itself is saved. The DAO fields are set in doInBackground, so the helper
 * methods depend on it having run first.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.LooknFeelLocalization;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelColor;
import com.zalsano.nextel.models.mainmodels.LooknFeelImage;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelParameter;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Produces a map with a success flag under RESULT_KEY_RESULT and a beacon count under
 * RESULT_KEY_N_BEACONS. On failure the flag is false and the count is 0.
 */
public class GetDecorTask extends BaseAsyncTask<Map<String, Object>> {

    private static final String DROP_ICON_KEY = "dropdownIconImage";

    /**
     * Each key constant names a JSON section that the parse helpers read twice: once as the outer
     * section and once as the inner object of the same name.
     */
    private static final String BG_IMAGE_KEY = "backgroundImage";
    private static final String TOP_BANNER_KEY = "appLogoImage";

    private static final String VERSION_KEY = "appVersion";
    private static final String ENABLED_KEY = "isActive";
    private static final String PUBLIC_KEY = "isPublic";
    private static final String ORDER_KEY = "order";
    private static final String IMAGE_KEY = "image";

    private static final String NAV_BAR_COLOR_KEY = "navBarColor";
    private static final String TITLE_KEY = "caption";
    private static final String CATEGORY_BAR_COLOR_KEY = "categoryBarColor";
    private static final String NAV_BAR_ICON_KEY = "navBarIcon";
    private static final String ADD_FAV_ICON_KEY = "add2FavImg";
    private static final String REM_FAV_ICON_KEY = "remFromFavImg";
    private static final String SHARE_ICON_KEY = "shareBtnImg";
    private static final String BROCHURE_ICON_KEY = "brochureBtnImg";
    private static final String BTN_BROCHURE_BG_KEY = "brochureBtnBgColor";
    private static final String BTN_BROCHURE_FONT_KEY = "brochureBtnFontColor";
    private static final String BG_COLOR_KEY = "bgColor";
    private static final String FONT_COLOR_KEY = "fontColor";
    private static final String AUCTION_ICON_KEY = "actionBtnImg";
    private static final String BTN_AUCTION_FONT_KEY = "actionBtnFontColor";
    private static final String BTN_AUCTION_BG_KEY = "actionBtnBgColor";

    private static final String LINK_COLOR_KEY = "linkColor";
    private static final String ACCOUNT_COLOR_KEY = "accountColor";
    private static final String HASH_COLOR_KEY = "hashColor";
    private static final String AUTHOR_COLOR_KEY = "authorColor";
    private static final String CREATE_DATE_COLOR_KEY = "createDateColor";
    private static final String SEPARATOR_COLOR_KEY = "separatorColor";
    private static final String CONTENT_COLOR_KEY = "contentColor";
    
    private static final String BTN_FAV_COLOR_KEY = "add2FavBg";
    private static final String BTN_SHARE_COLOR_KEY = "shareBtnBg";
    private static final String INTERACTIVE_TEXT_FONT_COLOR_KEY = "interactiveTextFontColor";
    private static final String BG_DETAILS_PAGE_HEADER = "bgDtPageHead";
    private static final String SEARCH_BY_TAG_KEY = "searchByTag";
    private static final String MODULES_KEY = "modules";
    
    private static final String ACTION_TYPE_KEY = "actionType";
    private static final String SPONSOR_FEED_BACKGROUND_KEY = "sponsorsFeedBgColor";
    private static final String SPONSOR_FEED_TURN_ON_ANIMATION_KEY = "sponsorFeedTurnOnAnimation";
    private static final String SPONSOR_FEED_ANIMATION_INTERVAL_KEY = "sponsorFeedAnimationInterval";
    private static final String SPONSOR_FEED_DISPLAYED_ITEMS_KEY = "sponsorFeedItems";
    private static final String HOME_BUTTON_TYPE_KEY = "buttonType";


    /**
     * Result map keys read by whoever consumes this task's result.
     */
    public static final String RESULT_KEY_RESULT = "result";
    public static final String RESULT_KEY_N_BEACONS = "n_beacons";

    /**
     * Joins a section name to a dpi name to form an image key, in the shape section + "_android_"
     * + dpi name in lower case.
     */
    public static final String ANDROID_KEY = "_android_";

    /**
     * Assigned in doInBackground, not in the constructor. Every fetch method that calls
     * createOrUpdate on it therefore needs doInBackground to have started first.
     */
    private RuntimeExceptionDao<LooknFeelModel, Integer> dao;
    /**
     * Used by saveImage to store the id and URL of each downloaded image. Like dao, it is set only
     * in doInBackground.
     */
    RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private SQLiteDataHelper sQLiteHelper;

    /**
     * Static, so every instance sends the same headers that the static block fills.
     */
    private static final HashMap<String, String> httpHeaders;

    /**
     * When true, parseImagesSection stores every dpi variant and saveImage downloads again even if
     * the file already exists. When false, only the screen's dpi is handled and existing files are
     * reused.
     */
    private boolean isInit = false;


    static {
        // Filled once when the class loads and passed to the look-and-feel GET request in
        // doInBackground.
        httpHeaders = new HashMap<String, String>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-type", "application/json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    /**
     * The helper is built here, but its DAOs are fetched later on the background thread.
     */
    public GetDecorTask(Context context, boolean _isInit) {
        super(context);
        sQLiteHelper = new SQLiteDataHelper(context);
        isInit = _isInit;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        Map<String, Object> ret;
        try {
            ret = new HashMap<String, Object>();
            dao = sQLiteHelper.getLooknFeelDAO();
            imageDAO = sQLiteHelper.getImageDAO();

            // The config row with id 0 supplies the base URL. If it is missing, the
            // IllegalStateException is caught below and the task reports failure.
            ConfigModel config = sQLiteHelper.getConfigDAO().queryForId(0);
            if(config == null) {
                throw new IllegalStateException("No config loaded");
            }

            String url;

            // Uses the same private preferences file that holds decor_timestamp between runs.
            SharedPreferences preferences = getContext().getSharedPreferences(
                    getContext().getPackageName(),
                    0
            );

            // The time is taken in seconds before the request and saved only after a successful
            // parse. The next run then asks for changes since the moment this fetch started.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String modifiedAt;
            // With no modifiedAt, no ?t= query is added, so the server sends the full description
            // and every image is processed again.
            if(Global.isDBInitialization) {
                //This is DB initialization and we need to reload decor icons
                //let's disregard timestamp
                modifiedAt =  null;
            }
            else {
                modifiedAt = preferences.getString("decor_timestamp", null);
            }

            // Example: with a stored decor_timestamp of "1000" the URL is the configured
            // look-and-feel URL, then 860, then ?t=1000. With a null modifiedAt the query part is
            // the empty string.
            url = config.getLookAndFeelURL()
                    + "860"
                    + ((modifiedAt == null) ? ""
                            : ("?t=" + modifiedAt));

            NetworkResponse response = Network.doRequest(
                    new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders)
            );
            // A 304 means nothing changed. Parsing and the timestamp update are skipped, but the
            // task still reports success below.
            if (response.getResponseCode() != 304) {
                String resp = response.readResponse();
                // Any missing top-level section comes back as null from optJSONObject, and its
                // fetch method then does nothing.
                JSONObject json = new JSONObject(resp);
                fetchHomeScreen(json.optJSONObject("homeScreen"));
                fetchApplication(json.optJSONObject("application"));
                fetchTwitter(json.optJSONObject("m_twitter"));

                // The timestamp is written only after all three sections were stored without an
                // exception. A failure in the middle leaves the old timestamp, so the next run
                // asks again from the earlier point.
                preferences.edit()
                        .putString("decor_timestamp", timestamp)
                        .commit();
            }
            Log.e(GetDecorTask.class.getSimpleName(), "Look'n'feel update fetched successfully");
            // This success result is also reached after a 304 response, and the beacon count is
            // read from the database in both cases.
            ret.put(RESULT_KEY_RESULT, true);
            ret.put(RESULT_KEY_N_BEACONS, sQLiteHelper.getPreparedQueries().getNumOfAllBeacons());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GetDecorTask.class.getSimpleName(),
                    "Look'n'feel update failed (transaction framework) - " + e.getMessage());
            // A new map replaces the one that may already hold partial entries, so a failure never
            // carries a true flag.
            ret = new HashMap<String, Object>();
            ret.put(RESULT_KEY_RESULT, false);
            ret.put(RESULT_KEY_N_BEACONS,  0);
        }
        return ret;
    }

    /*
    * Fetching all separate sections
    * */


    /*
    * HomeScreen
    * */

    private void fetchHomeScreen(JSONObject jsonHomeScreen) throws JSONException {
        // Id 101 holds the home screen images and the sponsor feed color, and id 103 holds the
        // search-by-tag block. Each is cleared and then filled again, so values absent from the
        // new JSON are removed rather than kept.
        if (jsonHomeScreen != null) {
            LooknFeelModel homeScreenModel = new LooknFeelModel();
            homeScreenModel.setId(101);
            // Clearing must come before the parse calls, because those insert rows owned by this
            // id and clearing afterwards would delete them again.
            clearModel(homeScreenModel);
            parseImagesSection(homeScreenModel, jsonHomeScreen, BG_IMAGE_KEY, 21);
            parseImagesSection(homeScreenModel, jsonHomeScreen, TOP_BANNER_KEY, 22);
            parseColorSection(homeScreenModel, jsonHomeScreen, SPONSOR_FEED_BACKGROUND_KEY, 1);
            // Saved after its colors and images, which are kept in separate tables keyed by the
            // owner id.
            dao.createOrUpdate(homeScreenModel);

            // The search-by-tag block is optional. Without it, model 103 and its rows stay as they
            // were.
            JSONObject jsonSearchByTag = jsonHomeScreen.optJSONObject(SEARCH_BY_TAG_KEY);
            if (jsonSearchByTag != null) {
                LooknFeelModel byTagModel = new LooknFeelModel();
                byTagModel.setId(103);
                clearModel(byTagModel);
                parseImagesSection(byTagModel, jsonSearchByTag, DROP_ICON_KEY, 22);
                parseTitleSection(byTagModel, jsonSearchByTag);
                parseColorSection(byTagModel, jsonSearchByTag, BG_COLOR_KEY, 1);
                parseColorSection(byTagModel, jsonSearchByTag, FONT_COLOR_KEY, 2);
                dao.createOrUpdate(byTagModel);
            }

            // Modules are handled last. Each one gets its own model id from LooknFeelModel.TABLE,
            // so they do not overlap with 101 or 103.
            parseModules(jsonHomeScreen);
        }
    }

    /**
     * Builds eight models with fixed ids (104 to 106 and 108 to 112) from the same application
     * object. The int passed with each key is the type slot that tells a model's colors or images
     * apart. For example, model 105 keeps two images, with type 22 for add and type 23 for remove.
     */
    private void fetchApplication(JSONObject json) throws JSONException {
        if (json != null) {
            LooknFeelModel actionBar = new LooknFeelModel();
            actionBar.setId(104);
            clearModel(actionBar);
            parseImagesSection(actionBar, json, NAV_BAR_ICON_KEY, 22);
            parseColorSection(actionBar, json, NAV_BAR_COLOR_KEY, 1);
            parseColorSection(actionBar, json, CATEGORY_BAR_COLOR_KEY, 3);
            dao.createOrUpdate(actionBar);

            LooknFeelModel favoriteButton = new LooknFeelModel();
            favoriteButton.setId(105);
            clearModel(favoriteButton);
            parseImagesSection(favoriteButton, json, ADD_FAV_ICON_KEY, 22);
            parseImagesSection(favoriteButton, json, REM_FAV_ICON_KEY, 23);
            parseColorSection(favoriteButton, json, BTN_FAV_COLOR_KEY, 1);
            dao.createOrUpdate(favoriteButton);

            LooknFeelModel shareButton = new LooknFeelModel();
            shareButton.setId(106);
            clearModel(shareButton);
            parseImagesSection(shareButton, json, SHARE_ICON_KEY, 22);
            parseColorSection(shareButton, json, BTN_SHARE_COLOR_KEY, 1);
            dao.createOrUpdate(shareButton);

            LooknFeelModel brochureButton = new LooknFeelModel();
            brochureButton.setId(110);
            clearModel(brochureButton);
            parseImagesSection(brochureButton, json, BROCHURE_ICON_KEY, 22);
            parseColorSection(brochureButton, json, BTN_BROCHURE_FONT_KEY, 2);
            parseColorSection(brochureButton, json, BTN_BROCHURE_BG_KEY, 1);
            dao.createOrUpdate(brochureButton);

            LooknFeelModel actionButton = new LooknFeelModel();
            actionButton.setId(111);
            clearModel(actionButton);
            parseImagesSection(actionButton, json, AUCTION_ICON_KEY, 22);
            parseColorSection(actionButton, json, BTN_AUCTION_FONT_KEY, 2);
            parseColorSection(actionButton, json, BTN_AUCTION_BG_KEY, 1);
            dao.createOrUpdate(actionButton);

            LooknFeelModel interactiveText = new LooknFeelModel();
            interactiveText.setId(109);
            clearModel(interactiveText);
            parseColorSection(interactiveText, json, INTERACTIVE_TEXT_FONT_COLOR_KEY, 2);
            dao.createOrUpdate(interactiveText);

            LooknFeelModel moduleHeaderImage = new LooknFeelModel();
            moduleHeaderImage.setId(108);
            clearModel(moduleHeaderImage);
            parseImagesSection(moduleHeaderImage, json, BG_DETAILS_PAGE_HEADER, 21);
            dao.createOrUpdate(moduleHeaderImage);


            // Model 112 has no colors or images, only parameters. These are written with the owner
            // id directly, and clearModel removes the old parameter rows first.
            LooknFeelModel application = new LooknFeelModel();
            application.setId(112);
            clearModel(application);
            // Parameter types 1 to 4 keep the four sponsor-feed and home-button values apart under
            // the same owner.
            parseParameter(application.getId(), json, SPONSOR_FEED_TURN_ON_ANIMATION_KEY, 1);
            parseParameter(application.getId(), json, SPONSOR_FEED_ANIMATION_INTERVAL_KEY, 2);
            parseParameter(application.getId(), json, SPONSOR_FEED_DISPLAYED_ITEMS_KEY, 3);
            parseParameter(application.getId(), json, HOME_BUTTON_TYPE_KEY, 4);
            dao.createOrUpdate(application);
        }
    }

    /**
     * Stores only colors for model 107, using type slots 3 to 9. It reads no images, so unlike the
     * other fetch methods it cannot throw JSONException.
     */
    private void fetchTwitter(JSONObject jsonTwitterObj) {
        if (jsonTwitterObj != null) {
            LooknFeelModel twitter = new LooknFeelModel();
            twitter.setId(107);
            clearModel(twitter);
            parseColorSection(twitter, jsonTwitterObj, CONTENT_COLOR_KEY, 4);
            parseColorSection(twitter, jsonTwitterObj, HASH_COLOR_KEY, 5);
            parseColorSection(twitter, jsonTwitterObj, LINK_COLOR_KEY, 6);
            parseColorSection(twitter, jsonTwitterObj, AUTHOR_COLOR_KEY, 8);
            parseColorSection(twitter, jsonTwitterObj, ACCOUNT_COLOR_KEY, 9);
            parseColorSection(twitter, jsonTwitterObj, CREATE_DATE_COLOR_KEY, 7);
            parseColorSection(twitter, jsonTwitterObj, SEPARATOR_COLOR_KEY, 3);
            dao.createOrUpdate(twitter);
        }
    }


    /*
    * Modules
    * */
    private void parseModules(JSONObject parent) throws JSONException {
        // Modules come keyed by arbitrary names, and only the values are used. Values that are not
        // objects, or whose actionType is 0 (missing) or not in LooknFeelModel.TABLE, are skipped.
        JSONObject jsonModules = parent.optJSONObject(MODULES_KEY);
        if (jsonModules != null) {
            Iterator<String> it = jsonModules.keys();
            while (it.hasNext()) {
                JSONObject jModule = jsonModules.optJSONObject(it.next());
                if (jModule != null) {
                    // parseSectionInt returns 0 when the actionType section is absent, which is
                    // why 0 is treated as "no module".
                    int actionType = parseSectionInt(jModule, ACTION_TYPE_KEY);
                    if (actionType != 0
                            && LooknFeelModel.TABLE
                                    .containsKey(actionType)) {
                        LooknFeelModel module = new LooknFeelModel();
                        // The first string of the TABLE entry for the action type is parsed as the
                        // model id. A non-numeric entry throws NumberFormatException, which fails
                        // the whole task.
                        module.setId(Integer
                                .parseInt(LooknFeelModel.TABLE.get(actionType)[0]));
                        module.setType(401);
                        module.setActionType(actionType);
                        module.setEnabled(parseSectionBoolean(jModule, ENABLED_KEY));
                        module.setIsPublic(parseSectionBoolean(jModule, PUBLIC_KEY));
                        module.setVersion(parseSectionString(jModule, VERSION_KEY));
                        module.setOrder(parseSectionInt(jModule, ORDER_KEY));
                        // Titles live in the localization table, which clearModel does not touch.
                        // Running this before clearModel therefore does not lose them.
                        parseTitleSection(module, jModule);
                        // The clear runs after the id is known and before any colors or images are
                        // added for it.
                        clearModel(module);
                        parseColorSection(module, jModule, BG_COLOR_KEY, 1);
                        parseColorSection(module, jModule, FONT_COLOR_KEY, 2);
                        parseImagesSection(module, jModule, IMAGE_KEY, 22);
                        dao.createOrUpdate(module);
                    } else
                        continue;
                } else
                    continue;
            }
        }
    }

    /**
     * Reads a value nested as {key: {key: {"value": ...}}}. For example, {"isActive": {"isActive":
     * {"value": true}}} yields true. A missing level at any depth yields false.
     */
    private boolean parseSectionBoolean(JSONObject jParent, String keyName) {
        boolean result;
        JSONObject jSection = jParent.optJSONObject(keyName);
        if (jSection != null) {
            JSONObject jIntern = jSection.optJSONObject(keyName);
            if (jIntern != null) {
                result = jIntern.optBoolean("value", false);
            } else
                result = false;
        } else
            result = false;
        return result;
    }

    /**
     * Same nesting as parseSectionBoolean. Any missing level, or a missing "value", yields an
     * empty string.
     */
    private String parseSectionString(JSONObject jParent, String keyName) {
        String result;
        JSONObject jSection = jParent.optJSONObject(keyName);
        if (jSection != null) {
            JSONObject jIntern = jSection.optJSONObject(keyName);
            if (jIntern != null) {
                result = jIntern.optString("value", "");
            } else
                result = "";
        } else
            result = "";
        return result;
    }

    /**
     * Same nesting. For example, {"order": {"order": {"value": 3}}} yields 3. Any missing level
     * yields 0, which callers cannot tell apart from an explicit 0.
     */
    private int parseSectionInt(JSONObject jParent, String keyName) {
        int result;
        JSONObject jSection = jParent.optJSONObject(keyName);
        if (jSection != null) {
            JSONObject jIntern = jSection.optJSONObject(keyName);
            if (jIntern != null) {
                result = jIntern.optInt("value", 0);
            } else
                result = 0;
        } else
            result = 0;
        return result;
    }


    /**
     * Without a caption section the existing titles are left unchanged. With one, all titles owned
     * by the model are replaced by those found for Global.availableLanguages.
     */
    private void parseTitleSection(LooknFeelModel model, JSONObject parent) {
        JSONObject titleSection = parent.optJSONObject(TITLE_KEY);
        if (titleSection != null) {
            int ownerId = model.getId();
            // This local dao shadows the field and works on the localization table only.
            RuntimeExceptionDao<LooknFeelLocalization, Integer> dao = sQLiteHelper.getRuntimeExceptionDao(LooknFeelLocalization.class);

            //Remove existing titles
            dao.delete(dao.queryForEq("owner", ownerId));

            //Insert foreach available language
            for (String lang : Global.availableLanguages) {
                // For a language code "en" the key is caption_en. Languages without such a key
                // simply get no row.
                String key = TITLE_KEY + "_" + lang;
                JSONObject langValue = titleSection.optJSONObject(key);
                if (langValue != null) {
                    // optString returns an empty string when "value" is absent, so a row with an
                    // empty title can still be stored.
                    String title = langValue.optString("value");
                    LooknFeelLocalization lfl = new LooknFeelLocalization();
                    lfl.setOwnerId(ownerId);
                    lfl.setLanguage(lang);
                    lfl.setTitle(title);
                    dao.createOrUpdate(lfl);
                }
            }
        }
    }

    /**
     * Removes every color, image and parameter row owned by the model id so that the following
     * parse calls fully replace them. The model row itself and its localized titles are not
     * deleted here.
     */
    private void clearModel(LooknFeelModel model) {
        clearColorsForModel(model.getId());
        clearImagesForModel(model.getId());
        clearParamsForModel(model.getId());
    }

    /**
     * Deletes by the "owner" column, which matches the value that parseColorSection sets with
     * setOwner.
     */
    private void clearColorsForModel(int id) {
        RuntimeExceptionDao<LooknFeelColor, Integer> colorTable =
                sQLiteHelper.getRuntimeExceptionDao(LooknFeelColor.class);

        colorTable.delete(colorTable.queryForEq("owner", id));
    }

    private void clearImagesForModel(int id) {
        RuntimeExceptionDao<LooknFeelImage, Integer> imageTable =
                sQLiteHelper.getRuntimeExceptionDao(LooknFeelImage.class);

        imageTable.delete(imageTable.queryForEq("owner", id));
    }

    private void clearParamsForModel(int id) {
        RuntimeExceptionDao<LooknFeelParameter, Integer> table = sQLiteHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        table.delete(table.queryForEq("owner", id));
    }

    /**
     * Reads {colorKey: {colorKey: {"hexValue": ...}}} and stores one color row for the owner and
     * type. If either level is missing, no row is written and the slot stays empty after
     * clearModel.
     */
    private void parseColorSection(LooknFeelModel model, JSONObject parent,
                                   String colorKey, int type) {
        RuntimeExceptionDao<LooknFeelColor, Integer> colorTable;
        colorTable = sQLiteHelper.getRuntimeExceptionDao(LooknFeelColor.class);
        JSONObject colorSection = parent.optJSONObject(colorKey);
        if (colorSection != null) {
            JSONObject jColor = colorSection.optJSONObject(colorKey);
            if (jColor != null) {
                // A missing hexValue becomes an empty string instead of skipping the row.
                String colorString = jColor.optString("hexValue");
                LooknFeelColor color = new LooknFeelColor();
                color.setOwner(model.getId());
                color.setType(type);
                color.setColor(colorString);
                colorTable.createOrUpdate(color);
            }
        }
    }



    /*
    * Saves the images of a section: every dpi on init, otherwise only the screen's dpi
    * */
    private void parseImagesSection(LooknFeelModel model, JSONObject parent,
                                    String sectionName, int type) throws JSONException {
        // A single LooknFeelImage row per section collects one image id per dpi through saveImage.
        // That row is saved even when no dpi variant was found.
        if (parent != null) {
            JSONObject iconsObject = parent.optJSONObject(sectionName);
            if (iconsObject != null) {
                RuntimeExceptionDao<LooknFeelImage, Integer> imageTable =
                        sQLiteHelper.getRuntimeExceptionDao(LooknFeelImage.class);

                LooknFeelImage lfImage = new LooknFeelImage();
                lfImage.setOwner(model.getId());
                lfImage.setType(type);

                JSONObject image;
                // During init, every Dpi value is tried so the stored row covers all densities.
                // Otherwise only the current screen's density is fetched, which limits the number
                // of downloads.
                if(isInit) {
                    for (LFUtils.Dpi dpi : LFUtils.Dpi.values()) {
                        // A missing variant gives null, and saveImage ignores null, so that dpi
                        // keeps no image.
                        image = iconsObject.optJSONObject(sectionName + ANDROID_KEY + dpi.name().toLowerCase());

                        saveImage(lfImage, image, dpi);
                    }
                } else {
                    LFUtils.Dpi dpi = LFUtils.getScreenDpi(getContext());


                    image = iconsObject.optJSONObject(sectionName + ANDROID_KEY + dpi.name().toLowerCase());

                    saveImage(lfImage, image, dpi);
                }
                // Runs after the dpi loop, so it stores whatever image ids saveImage managed to
                // set.
                imageTable.createOrUpdate(lfImage);
            }
        }
    }

    /**
     * Gives the image id for one dpi to the LooknFeelImage and records the id and URL in the image
     * table. The file on disk is named from the image id, so one id shared by several models is
     * downloaded once.
     */
    private void saveImage(LooknFeelImage model, JSONObject jsonImage, LFUtils.Dpi dpi) throws JSONException {
        if (jsonImage != null) {
            // getInt throws when logoId is absent. That happens outside the try below, so it ends
            // the whole task with a failure result.
            int imageId = jsonImage.getInt("logoId");
            String imageUrl = jsonImage.optString("imageUrl");
            ImageModel imageModel = new ImageModel();
            imageModel.setId(imageId);
            imageModel.setUrl(imageUrl);

            File imageFile;
            try {
                imageFile = ImageUtils.getDecorFile(imageId);
                // During init the file is always downloaded again; otherwise it is downloaded only
                // when it is not yet on disk.
                if (isInit || !imageFile.exists()) {
                    Network.downloadImage(imageFile,
                            new NetworkRequest(imageUrl));
                }

                // Runs only after a successful download or an existing file. A download exception
                // skips both the dpi assignment and the image record, and is only printed.
                model.setImage(imageId, dpi);
                imageDAO.createOrUpdate(imageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * Save a parameter of the given type for the owner
    * */
    private void parseParameter(int owner, JSONObject parent, String parameterKey, int type) {
        // Reads {parameterKey: {parameterKey: {"value": ...}}} and stores the value as a string
        // parameter of the given type for the owner. If either level is missing, nothing is
        // written.
        RuntimeExceptionDao<LooknFeelParameter, Integer> colorTable = sQLiteHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        JSONObject section = parent.optJSONObject(parameterKey);
        if (section != null) {
            JSONObject object = section.optJSONObject(parameterKey);
            if (object != null) {
                // A missing value is stored as an empty string.
                String value = object.optString("value");
                LooknFeelParameter parameter = new LooknFeelParameter();
                parameter.setOwner(owner);
                parameter.setType(type);
                parameter.setParameter(value);
                colorTable.createOrUpdate(parameter);
            }
        }

    }
}
