/*
 * Shows a no-title dialog listing mixed location items, grouped under section headers, and opens
 * the matching details screen when one is tapped. The caller hands over the items with setList
 * before the view is built. onCreateView reads the section titles and header colour from the
 * database into fields, then wraps the items in a sectioned adapter. The sectionizer reads those
 * cached titles to label each item's group. The click listener maps the tapped row back to an item
 * and starts the activity for that item's type.
 */
package com.zalsano.nextel.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ExhibitorDetailsActivity;
import com.zalsano.nextel.activities.FacilityDetailsActivity;
import com.zalsano.nextel.activities.HorecasDetailsActivity;
import com.zalsano.nextel.activities.NetworkingProfileActivity;
import com.zalsano.nextel.activities.NoveltyDetailsActivity;
import com.zalsano.nextel.activities.ProgramDetailsActivity;
import com.zalsano.nextel.activities.SponsorDetailsActivity;
import com.zalsano.nextel.adapters.PrettyModelAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.FacilityModel;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationFilterDialog extends DialogFragment {

    /**
     * Supplied by setList and read twice: to build the adapter, and again in the click handler by
     * the index the adapter returns.
     */
    private List<BaseLocalizableModel> list;
    private SimpleSectionAdapter<BaseLocalizableModel> adapter;
    private View mainView;

    private String scheduleTitle;
    private String noveltyTitle;
    private String sponsorsTitle;
    private String exhibitorsTitle;
    private String connectUserTitle;

    private String horecasTitle;
    private String facilityTitle;

    /**
     * No-title style with theme 0, which leaves DialogFragment to pick its default theme for that
     * style.
     */
    public LocationFilterDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Must be called before onCreateView runs, because the adapter is built from this list there
     * and is not rebuilt afterwards.
     */
    public void setList(List<BaseLocalizableModel> list) {
        this.list = list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper is only needed while titles and colour are read, so it is released in the
        // finally block before the dialog is used; the titles are kept in fields because the
        // sectionizer reads them later.
        SQLiteDataHelper db = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            //Titles
            scheduleTitle = LFUtils.getTitle(1, db);
            // Each title is looked up by a numeric key through LFUtils; the users title comes from
            // a string resource instead.
            noveltyTitle = LFUtils.getTitle(13, db);
            sponsorsTitle = LFUtils.getTitle(6, db);
            exhibitorsTitle = LFUtils.getTitle(2, db);
            connectUserTitle = getString(R.string.networking_tab_users);

            facilityTitle = LFUtils.getTitle(29, db);
            horecasTitle = LFUtils.getTitle(30, db);

            mainView = inflater.inflate(R.layout.picker_dialog, container, false);

            PinnedSectionListView listView = (PinnedSectionListView) mainView.findViewById(R.id.list_view);
            // One colour is used for both the list shadow and the section headers, so they always
            // match.
            int color = LFUtils.getListHeaderColor(db);

            listView.setShadowColor(color);

            // The section adapter wraps the per-item adapter and inserts header rows wherever the
            // sectionizer's title changes, so list positions no longer equal item indexes.
            adapter = new SimpleSectionAdapter<BaseLocalizableModel>(getActivity(),
                    new PrettyModelAdapter(getActivity(), list),
                    R.layout.list_header, R.id.title,
                    sectionizer, color, R.id.divider);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(clickListener);

            return mainView;

        } finally {
            // Runs even when inflation or a lookup throws, so each getHelper call here has a
            // matching release.
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Sectionizer<BaseLocalizableModel> sectionizer = new Sectionizer<BaseLocalizableModel>() {
        @Override
        public String getSectionTitleForItem(BaseLocalizableModel instance) {
            // Unknown item types get an empty title and are grouped under a blank header.
            return instance instanceof ProgramModel ? scheduleTitle :
                    instance instanceof FacilityModel ? facilityTitle :
                            instance instanceof HorecasModel ? horecasTitle :
                                    instance instanceof ExhibitorModel ? exhibitorsTitle :
                                            instance instanceof NoveltiesModel ? noveltyTitle :
                                                    instance instanceof SponsorModel ? sponsorsTitle :
                                                            instance instanceof MMUserModel ? connectUserTitle : "";
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts header rows, so it is translated to the item's index in list
            // first; using it directly would pick the wrong item or run past the end.
            final BaseLocalizableModel model = list.get(adapter.getIndexForPosition(position));
            Intent intent = null;
            if (model instanceof ProgramModel) {
                intent = new Intent(getActivity(), ProgramDetailsActivity.class)
                        .putExtra("id", model.getId());
            } else if (model instanceof ExhibitorModel) {
                intent = new Intent(getActivity(), ExhibitorDetailsActivity.class)
                        .putExtra("id", model.getId());
            } else if (model instanceof NoveltiesModel) {
                intent = new Intent(getActivity(), NoveltyDetailsActivity.class)
                        .putExtra("id", model.getId());
            } else if (model instanceof FacilityModel) {
                intent = new Intent(getActivity(), FacilityDetailsActivity.class);
                intent.putExtra("id", model.getId());
            } else if (model instanceof HorecasModel) {
                intent = new Intent(getActivity(), HorecasDetailsActivity.class);
                intent.putExtra("id", model.getId());
            } else if (model instanceof SponsorModel) {
                intent = new Intent(getActivity(), SponsorDetailsActivity.class);
                intent.putExtra("id", model.getId());
            } else if (model instanceof MMUserModel) {
                intent = new Intent(getActivity(), NetworkingProfileActivity.class);
                // The profile screen takes the id under "user_id", unlike the other screens, which
                // take "id".
                intent.putExtra("user_id", model.getId());
            }
            if (intent != null) {
                startActivity(intent);
            }
            // Dismisses on every tap, even when the item type matches no screen and nothing
            // starts.
            dismiss();
        }
    };
}
