/*
 * Builds a two-column grid of home buttons from the look-and-feel ids passed in the arguments,
 * each button opening a module by its action type. onCreate reads the ids and the button style,
 * and onCreateView returns an empty vertical container. onActivityCreated queries the buttons
 * through a cursor in Global.currentLanguage and inflates one button per result row. Each button
 * is themed with look-and-feel color, image and font, and the buttons are packed two at a time
 * into horizontal rows added to that container. Buttons for action types 7, 12, 1 and 55 get a
 * BadgeView, and the public update methods refresh their counts.
 */
package com.zalsano.nextel.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.BadgeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class MainButtonsFragment extends BaseFragment {

    public static final String MODEL_IDS = "model_ids";
    /**
     * The type argument selects the button layout and height; any value other than TYPE_ONE is
     * treated as type two.
     */
    public static final String ARG_TYPE = "type";

    public static final int TYPE_ONE = 1001;
    public static final int TYPE_TWO = 1002;

    /**
     * Buttons per row; the row-closing and padding logic in onActivityCreated assumes this value.
     */
    private final int COUNT_OF_COLUMNS = 2;

    /**
     * Must be supplied under MODEL_IDS; a missing array leaves this null and the loop in
     * onActivityCreated throws.
     */
    private int[] modelIds;

    /**
     * The row currently being filled; createNewRow replaces it, and it is attached to the
     * container only when it is full or when the last button is reached.
     */
    private LinearLayout row;
    private LinearLayout view;
    private LayoutInflater inflater;

    /**
     * These stay null unless a button with the matching action type is built, which is what makes
     * the update methods return false.
     */
    private BadgeView informationBadge;
    private BadgeView connectBadge;
    private BadgeView matchesBadge;
    private BadgeView scheduleBadge;

    private boolean isButtonTypeOne;

    /**
     * The order matters: index 1 is read as the action type and index 2 as the title.
     */
    private final String[] COLUMNS = {"_id",
                                      "actionType",
                                      "localizedLFTitle"};

    public MainButtonsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        modelIds = getArguments().getIntArray(MODEL_IDS);
        isButtonTypeOne = getArguments().getInt(ARG_TYPE) == TYPE_ONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int margin = (int) inflater.getContext().getResources().getDimension(R.dimen.base_margin_half);

        view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Side and top padding only, so the last row sits flush with the container's bottom.
        view.setPadding(margin, margin, margin, 0);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries preparedQueries = databaseHelper.getPreparedQueries();

            // Used only to decide whether to pad a row with an empty cell.
            int countOfModules = LFUtils.getHomeButtonsCountOnPage(databaseHelper);
            int countOfAddedElementsInRow = 0;

            LinearLayout.LayoutParams params;

            int height = (int) getActivity().getResources().getDimension(isButtonTypeOne ? R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);

            // Weight 1 with MATCH_PARENT makes the cells in a row share its width equally; this
            // one params object is reused for every button and filler cell.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            // A set drops duplicate ids before they are passed to the query.
            Set<Integer> ids = new HashSet<>();

            for (int id : modelIds) {
                ids.add(id);
            }

            // The first row exists before the loop; with an empty cursor it is never attached and
            // nothing is shown.
            createNewRow(height);

            Cursor cursor = null;
            try {
                cursor = preparedQueries.getLooknFeelButtons(Global.currentLanguage, ids, COLUMNS);
                if (cursor.moveToFirst()) {
                    int actionType;

                    int actionTypeIndex = cursor.getColumnIndex(COLUMNS[1]);
                    int localizedLFTitleIndex = cursor.getColumnIndex(COLUMNS[2]);

                    do {
                        // A full row has already been attached, so a fresh one is started and the
                        // counter reset before the next button is added.
                        if (countOfAddedElementsInRow == COUNT_OF_COLUMNS) {
                            createNewRow(height);
                            countOfAddedElementsInRow = 0;
                        }

                        actionType = cursor.getInt(actionTypeIndex);

                        // An action type with no entry in LooknFeelModel.TABLE returns null here
                        // and the indexing throws.
                        String tableName = LooknFeelModel.TABLE.get(actionType)[0];

                        View element;

                        LinearLayout.LayoutParams elementParams;

                        // Inflated with a null parent because the view is added to a row below
                        // with explicit params.
                        View layout = inflater.inflate(isButtonTypeOne ? R.layout.button_type_one : R.layout.button_type_two, null);
                        layout.setVisibility(View.VISIBLE);

                        LinearLayout button = (LinearLayout) layout.findViewById(R.id.button);
                        // The action type stored here is read back by moduleButtonListener to
                        // choose which module to open.
                        button.setTag(actionType);
                        button.setOnClickListener(moduleButtonListener);

                        Drawable selector = LFUtils.getMaskedSelector(preparedQueries.getLooknFeelColor(tableName, 1));
                        LFUtils.setBgDrawable(button, selector);

                        ImageView imageView = (ImageView) button.findViewById(R.id.image);
                        Drawable icon = LFUtils.getDrawableForImage(getActivity(), preparedQueries.getLooknFeelImage(tableName, 22, LFUtils.getScreenDpi(getActivity())));

                        imageView.setImageDrawable(icon);

                        TextView textView = (TextView) button.findViewById(R.id.title);
                        textView.setText(cursor.getString(localizedLFTitleIndex));
                        textView.setTextColor(LFUtils.getFontColor(databaseHelper, tableName));

                        element = layout;

                        elementParams = params;

                        row.addView(element, elementParams);

                        // Each badge is attached to its button view and filled at once; a later
                        // update call refreshes only the badges created here.
                        if (actionType == 7) {
                            informationBadge = createBadge(element);
                            updateInformationBadge();
                        }

                        if (actionType == 12) {
                            connectBadge = createBadge(element);
                            updateConnectBadge();
                        }

                        if (actionType == 1) {
                            scheduleBadge = createBadge(element);
                            updateScheduleBadge();
                        }

                        if (actionType == 55) {
                            matchesBadge = createBadge(element);
                            updateMatchesBadge();
                        }

                        // Close the row when it is full; pad a lone last button with an empty cell
                        if (countOfAddedElementsInRow == COUNT_OF_COLUMNS - 1) {
                            // With three buttons: the first is added at count 0 with nothing
                            // attached; the second at count 1 attaches the row; the third starts a
                            // new row, and because it is the last row of the cursor an empty cell
                            // is added and that row is attached. A countOfModules of 1 also forces
                            // this padding.
                            view.addView(row);
                        } else if (cursor.isLast() || countOfModules == 1){
                            View empty = new View(getActivity());
                            empty.setLayoutParams(params);
                            row.addView(empty);

                            view.addView(row);
                        }

                        countOfAddedElementsInRow++;
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if building a button throws, before the helper itself
                // is released.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            if(databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The new row is not attached here; onActivityCreated adds it to the container once it is
     * complete.
     */
    private void createNewRow(int height) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(layoutParams);
    }

    private View.OnClickListener moduleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer action type set when the button was built, unboxed here.
            int tag = (int) v.getTag();

            SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                // Loads the config by id 0 and passes it, with the module title for this action
                // type, to open the module.
                ConfigModel config = databaseHelper.getConfigDAO().queryForId(0);
                ActivityUnits.goToModuleByActionType(tag, getActivity(), config, LFUtils.getTitle(tag, databaseHelper));

            } finally {
                if(databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Returns true when the badge exists and was refreshed, false when no button with this action
     * type was built; exceptions while counting are logged and still return true.
     */
    public boolean updateInformationBadge() {
        if (informationBadge != null) {
            SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                setTextInBadge(informationBadge, LFUtils.getModuleBadgeCount(7, databaseHelper));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return true;
        }

        return false;
    }

    public boolean updateConnectBadge() {
        if (connectBadge != null) {
            SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                setTextInBadge(connectBadge, LFUtils.getModuleBadgeCount(12, databaseHelper));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Unlike the two methods above there is no catch, so an exception while counting reaches the
     * caller.
     */
    public boolean updateScheduleBadge() {
        if (scheduleBadge != null) {
            SQLiteDataHelper databaseHelper = getHelperInternal();
            try {
                setTextInBadge(scheduleBadge, LFUtils.getModuleBadgeCount(1, databaseHelper));
            } finally {
                if(databaseHelper != null) {
                    releaseHelperInternal();
                }
            }

            return true;
        }

        return false;
    }

    public boolean updateMatchesBadge() {
        if (matchesBadge != null) {
            SQLiteDataHelper databaseHelper = getHelperInternal();
            try {
                setTextInBadge(matchesBadge, LFUtils.getModuleBadgeCount(55, databaseHelper));
            } finally {
                if(databaseHelper != null) {
                    releaseHelperInternal();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Counts of zero or less hide the badge; single digits get a space on each side so the badge
     * is not narrower than a two-digit one, for example 5 becomes " 5 " and 12 stays "12".
     */
    private void setTextInBadge(BadgeView badge, int value) {
        if (badge != null) {
            if (value > 0) {

                badge.setText(String.format(value < 10 ? " %d " : "%d", value));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    /**
     * The badge is tied to the given button view and stays hidden until setTextInBadge shows it.
     */
    public BadgeView createBadge(View element) {
        BadgeView badge = new BadgeView(getActivity(), element);
        badge.setTextAppearance(getActivity(), R.style.BadgeHome);
        badge.setBadgePosition(2);
        badge.setTextColor(getResources().getColor(R.color.badge_text_home));
        badge.setBackgroundResource(R.drawable.badge_home);
        badge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_home));

        int padding = LFUtils.getPixelsFromDp(getActivity(), 2);
        // A padding of 2 dp on the sides, zero at the bottom and minus half that at the top, for
        // example 4 px gives padding (4, -2, 4, 0).
        badge.setPadding(padding, -(int)(padding / 2.0), padding, 0);

        badge.setGravity(Gravity.CENTER);

        return badge;
    }

}
