/*
 * Shows a checkable list of tags and, below it, the exhibitors, sponsors, programs, news and
 * speakers linked to any checked tag, grouped under section headers. onCreate loads the tags and
 * section titles from the database, then initUI wires both lists. A tag change, an adapter update
 * callback or a favourite change reported by a details screen calls refreshSearchResult. That
 * cancels any running ResultRefresher and starts a new one, which queries each type per checked
 * tag and merges the lists in the configured section order. onPostExecute swaps the merged list
 * into resultList, which both the section adapter and the click handler read.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.SearchByTagsAdapter;
import com.zalsano.nextel.adapters.TagsAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseDBModel;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.ExhibitorTags;
import com.zalsano.nextel.models.relations.MMmodelTags;
import com.zalsano.nextel.models.relations.NewsTags;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.LocalizationUtils;
import com.zalsano.nextel.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Implements the result adapter's UpdateListener so that adapter can ask, through update(), for
 * the search to run again.
 */
public class SearchByTagsActivity extends BaseActivity implements SearchByTagsAdapter.UpdateListener {

    /**
     * Values for the ARG_FILTER extra: FILTER_ALL searches all five types, while FILTER_EXHIBITORS
     * and FILTER_SPEAKERS limit ResultRefresher to exhibitors or to speakers.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_EXHIBITORS = 1;
    public static final int FILTER_SPEAKERS = 2;

    /**
     * Intent extra read in onCreate; when it is absent, mFilter stays FILTER_ALL.
     */
    public static final String ARG_FILTER = "filter";

    /**
     * Flat result list in display order, shared by resultAdapter and resultClickListener; a
     * completed search replaces its contents in onPostExecute on the UI thread.
     */
    private final List<Object> resultList = new ArrayList<Object>();
    private SimpleSectionAdapter<Object> resultAdapter;
    private TextView emptyTextView;
    /**
     * Set in onCreate and holds each tag's checked state, which refreshSearchResult reads; if a
     * query in onCreate throws before the assignment, it stays null.
     */
    private List<TagModel> allTags;
    /**
     * The running search task, or null; it is reset when a new search replaces it and when the
     * task finishes.
     */
    private ResultRefresher currentRefresher;

    private int mFilter = FILTER_ALL;
    /**
     * Section header strings, read once in onCreate so alphabetSectionizer can return them without
     * touching the database while the list draws.
     */
    private String scheduleTitle;
    private String newsTitle;
    private String sponsorsTitle;
    private String exhibitorsTitle;
    private String speakersTitle;
    private String connectTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An explicit "title" extra wins; when it is null or empty, the title of look-and-feel
        // record 103 is used instead.
        String title = getIntent().getStringExtra("title");
        // The helper is released in the outer finally, so it is let go even when a query below
        // throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            LooknFeelModel menu;
            // Any exception is printed and swallowed so initUI still runs; steps after the failing
            // one are skipped, leaving their fields at their defaults.
            try {
                if (TextUtils.isEmpty(title)) {
                    menu = (LooknFeelModel) helper.getLooknFeelDAO()
                        .queryForId(103);
                    title = menu.getTitle();
                }
                setTitle(title);

                mFilter = getIntent().getIntExtra(ARG_FILTER, FILTER_ALL);

                // Each number picks the look-and-feel entry whose title heads one result section
                // in alphabetSectionizer.
                scheduleTitle = LFUtils.getTitle(1, helper);
                newsTitle = LFUtils.getTitle(5, helper);
                sponsorsTitle = LFUtils.getTitle(6, helper);
                exhibitorsTitle = LFUtils.getTitle(2, helper);
                speakersTitle = LFUtils.getTitle(4, helper);
                connectTitle = LFUtils.getTitle(12, helper);

                // Tag ids from action types 5, 2, 4, 1 and 6 are unioned; the HashSet keeps an id
                // used by several types only once, so adding type 5 a second time changes nothing.
                HashSet<Integer> tagsIds = getTagsByActionType(5, helper);
                tagsIds.addAll(getTagsByActionType(2, helper));
                tagsIds.addAll(getTagsByActionType(4, helper));
                tagsIds.addAll(getTagsByActionType(1, helper));
                tagsIds.addAll(getTagsByActionType(6, helper));
                tagsIds.addAll(getTagsByActionType(5, helper));

                // The ids are joined into one comma-separated string, for example {3, 7} becomes
                // "3, 7", and passed to the in() clause on "_id".
                allTags = helper.getTagsDAO().queryBuilder()
                        .where().in("_id", TextUtils.join(", ", tagsIds))
                        .query();
                LocalizationUtils.filter(allTags);

                // Tags are ordered by their order value, with ties broken by title, so the tag
                // list keeps a fixed order.
                Collections.sort(allTags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER,
                        TagModel.SortParameter.BY_TITLE));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }


        initUI();
    }

    /**
     * Wraps the prepared query's tag ids in a HashSet so onCreate can union several action types;
     * the final flag is true only for action type 1.
     */
    private HashSet<Integer> getTagsByActionType(int previewType, SQLiteDataHelper helper) {
        HashSet<Integer> result = new HashSet<Integer>();

        result.addAll(helper.getPreparedQueries().tagsByActionType(
            previewType, -1, null, Global.currentLanguage, false, false, previewType == 1));
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == 10001 &&
                data.getBooleanExtra("favorite_is_changed", false)) {
            refreshSearchResult();
        }
        if (requestCode == 10002 && resultCode == 10002 &&
                data.getBooleanExtra("favorite_is_changed", false)) {
            refreshSearchResult();
        }
        if (requestCode == 1852 && resultCode == 1852 &&
                data.getBooleanExtra("favorite_is_changed", false)) {
            refreshSearchResult();
        }

    }

    /**
     * Must run after onCreate has filled allTags and the section titles, since the tag adapter and
     * the sectionizer use them. The header colour is read with a short-lived helper released in
     * finally.
     */
    private void initUI() {

        ListView tagsListView = (ListView) findViewById(R.id.search_by_tags_tags);
        PinnedSectionListView resultListView = (PinnedSectionListView) findViewById(R.id.found_by_tags);

        final SQLiteDataHelper helper = getHelperInternal(this);
        int listHeaderColor;
        try {
            listHeaderColor = LFUtils.getListHeaderColor(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        resultListView.setShadowColor(listHeaderColor);
        emptyTextView = (TextView) findViewById(R.id.no_data);
        resultListView.setEmptyView(emptyTextView);

        // Taps on a tag row go to the adapter's clickOnItem; the adapter reports check changes
        // through tagsListener, which starts a new search.
        final TagsAdapter tagAdapter = new TagsAdapter(this, allTags);
        tagAdapter.setListener(tagsListener);
        tagsListView.setAdapter(tagAdapter);
        tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagAdapter.clickOnItem(position, view);
            }
        });
        // The flat result adapter is wrapped by SimpleSectionAdapter with alphabetSectionizer, so
        // list positions include section header rows as well as results.
        final SearchByTagsAdapter tempAdapter = new SearchByTagsAdapter(this, resultList, getConfig().getEventsTimeZone());
        resultAdapter = new SimpleSectionAdapter<Object>(this, tempAdapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor,
                R.id.divider
        );
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(resultClickListener);
    }


    /**
     * Runs a new search whenever the tag adapter reports that the set of checked tags changed.
     */
    private TagsAdapter.TagsListener tagsListener = new TagsAdapter.TagsListener() {
        @Override
        public void onChanged() {
            refreshSearchResult();
        }
    };

    /**
     * Reloads the search results for the checked tags.
     */
    public void refreshSearchResult() {
        // Cancels the previous task so an older tag selection cannot replace newer results;
        // doInBackground checks isCancelled between type queries.
        if (currentRefresher != null) {
            currentRefresher.cancel(true);
            currentRefresher = null;
        }

        // Collects the checked tags in the sorted order of allTags.
        List<TagModel> checkedTags = new ArrayList<TagModel>();
        for (TagModel t : allTags) {
            if (t.isChecked()) {
                checkedTags.add(t);
            }
        }

        // With no tag checked, results are cleared at once without a background task and the empty
        // view prompts for a tag. Otherwise it switches to the nothing-to-show text, which appears
        // if the search finds nothing.
        if (checkedTags.isEmpty()) {
            resultList.clear();
            resultAdapter.notifyDataSetChanged();
            emptyTextView.setText(getString(R.string.nodata_by_tag));
        } else {
            emptyTextView.setText(getString(R.string.nothing_to_show));
            currentRefresher = new ResultRefresher(checkedTags);
            currentRefresher.execute();
        }
    }


    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position is mapped through getIndexForPosition because the list also
            // contains section header rows that have no entry in resultList.
            Object model = resultList.get(resultAdapter.getIndexForPosition(position));
            Intent intent = null;
            // Programs, exhibitors and speakers open for result with the codes onActivityResult
            // checks, so a favourite change there refreshes this list. News and sponsors only
            // build an intent here, which is started at the end.
            if (model instanceof ProgramModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, ProgramDetailsActivity.class).putExtra("id", ((BaseDBModel)model).getId()),1852);
            }
            if (model instanceof NewsModel) {
                intent = new Intent(SearchByTagsActivity.this, NewsDetailsActivity.class)
                    .putExtra("id", ((BaseDBModel)model).getId());
            }
            if (model instanceof ExhibitorModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, ExhibitorDetailsActivity.class).putExtra("id", ((BaseDBModel)model).getId()),10001);
            }

            if (model instanceof SpeakerModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, SpeakerDetailsActivity.class).putExtra("id", ((BaseDBModel)model).getId()),10002);
            }
            if (model instanceof SponsorModel) {
                intent = new Intent(SearchByTagsActivity.this, SponsorDetailsActivity.class)
                    .putExtra("id", ((BaseDBModel)model).getId());
            }
            // Connect messages open only when the network is available; otherwise a toast is shown
            // and intent stays null.
            if (model instanceof MMmodel) {
                if (Network.isNetworkAvailable(SearchByTagsActivity.this) ) {
                    MMBasemodel current = (MMBasemodel) model;

                    intent = new Intent(SearchByTagsActivity.this, NetworkingMessageDetails.class);
                    intent.putExtra("message_id", current.getId());
                    intent.putExtra("message_type", current.getMessageType());
                    intent.putExtra("user_id", current.getAuthorId());
                    startActivity(intent);

                } else {
                    Toast.makeText(SearchByTagsActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                }
            }

            // Starts the intents built for news and sponsors.
            if (intent != null && model instanceof BaseDBModel) {
                SearchByTagsActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Runs one link-table query per checked tag. The TreeSet merges news hit by several tags,
     * using NewsModel's own ordering to detect duplicates. Links with no news and hidden news are
     * dropped, and the result is sorted newest first, then by title. On an exception the trace is
     * printed and whatever was gathered is still sorted and returned.
     */
    private ArrayList<Object> findNews(List<TagModel> checkedTags) {
        TreeSet<NewsModel> resultList = new TreeSet<NewsModel>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<NewsTags> foundedNews = new ArrayList<NewsTags>();
            for (TagModel checkedTag : checkedTags) {
                foundedNews.addAll(
                        helper.getNewsTagsDAO().queryBuilder().distinct()
                                .selectColumns("news")
                                .where().eq("tag", checkedTag.getId()).query());
            }
            for (NewsTags nt : foundedNews) {
                if (nt.getNews() != null) {
                    final NewsModel model = nt.getNews();
                    if (model.isVisible()) {
                        resultList.add(model);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, NewsModel.getComparator(
                NewsModel.SortParameter.BY_DATE_DESC, NewsModel.SortParameter.BY_TITLE));
        return resultListWithSort;
    }

    /**
     * Queries program links per checked tag, merges duplicates in a HashSet, and keeps only
     * programs that are visible and not private. The result is sorted by start time, then title.
     */
    private ArrayList<Object> findPrograms(List<TagModel> checkedTags) {
        HashSet<Object> resultList = new HashSet<Object>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<ProgramsTags> foundedPrograms = new ArrayList<ProgramsTags>();
            for (TagModel checkedTag : checkedTags) {
                foundedPrograms.addAll(
                        helper.getProgramTagsDAO().queryBuilder().distinct()
                                .selectColumns("program").where()
                                .eq("tag", checkedTag.getId()).query());
            }
            for (ProgramsTags pt : foundedPrograms) {
                ProgramModel pr = pt.getProgram();
                if (pr != null && pr.isVisible() && !pr.isPrivate()) {
                    resultList.add(pr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, ProgramModel.getComparator(
                ProgramModel.SortParameter.BY_START_TIME, ProgramModel.SortParameter.BY_TITLE));
        return resultListWithSort;
    }

    /**
     * Gathers connect messages linked to any checked tag; unlike the other finders, it applies no
     * visibility filter. The result is sorted newest first by ConnectMessageComparator.
     */
    private ArrayList<Object> findConnect(List<TagModel> checkedTags) {
        HashSet<Object> resultList = new HashSet<Object>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<MMmodelTags> founded = new ArrayList<MMmodelTags>();
            for (TagModel checkedTag : checkedTags) {
                founded.addAll(
                        helper.getMMmodelTagsDAO().queryBuilder().distinct()
                                .selectColumns("MMmodelModel").where()
                                .eq("tag", checkedTag.getId()).query());
            }
            for (MMmodelTags pt : founded) {
                MMmodel pr = pt.getMMmodel();
                resultList.add(pr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, new ConnectMessageComparator());
        return resultListWithSort;
    }

    /**
     * Keeps visible exhibitors linked to any checked tag, deduplicated by the HashSet and sorted
     * by title ignoring case.
     */
    private ArrayList<Object> findExhibitors(List<TagModel> checkedTags) {
        HashSet<Object> resultList = new HashSet<Object>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<ExhibitorTags> foundedCompanies = new ArrayList<ExhibitorTags>();
            for (TagModel checkedTag : checkedTags) {
                foundedCompanies.addAll(
                        helper.getCompaniesTagsDAO().queryBuilder().distinct()
                                .selectColumns("exhibitor").where()
                                .eq("tag", checkedTag.getId()).query());
            }
            for (ExhibitorTags ct : foundedCompanies) {
                ExhibitorModel model = ct.getCompany();
                if (model != null && model.isVisible()) {
                    resultList.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, new ByTitleComparator());
        return resultListWithSort;
    }

    /**
     * Keeps visible speakers linked to any checked tag and sorts them by SpeakerModel's own
     * compareTo.
     */
    private ArrayList<Object> findSpeakers(List<TagModel> checkedTags) {
        HashSet<Object> resultList = new HashSet<Object>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<SpeakersTags> foundedSpeakers = new ArrayList<SpeakersTags>();
            for (TagModel checkedTag : checkedTags) {
                foundedSpeakers.addAll(
                        helper.getSpeakersTagsDAO().queryBuilder().distinct()
                                .selectColumns("speaker").where()
                                .eq("tag", checkedTag.getId()).query());
            }
            for (SpeakersTags ct : foundedSpeakers) {
                SpeakerModel model = ct.getSpeaker();
                if (model != null && model.isVisible()) {
                    resultList.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((SpeakerModel) lhs).compareTo((SpeakerModel) rhs);
            }
        });
        return resultListWithSort;
    }

    /**
     * A sponsor is kept only when it is both marked as on the list and visible; the result is
     * sorted by title ignoring case.
     */
    private ArrayList<Object> findSponsors(List<TagModel> checkedTags) {
        HashSet<Object> resultList = new HashSet<Object>();
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            List<SponsorTags> foundedSponsors = new ArrayList<SponsorTags>();
            for (TagModel checkedTag : checkedTags) {
                foundedSponsors.addAll(
                        helper.getSponsorTagsDAO().queryBuilder().distinct()
                                .selectColumns("sponsor").where()
                                .eq("tag", checkedTag.getId()).query());
            }
            for (SponsorTags ct : foundedSponsors) {
                SponsorModel model = ct.getSponsor();
                if (model != null && model.isOnList() && model.isVisible()) {
                    resultList.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        ArrayList<Object> resultListWithSort = new ArrayList<Object>();
        resultListWithSort.addAll(resultList);
        Collections.sort(resultListWithSort, new ByTitleComparator());
        return resultListWithSort;
    }

    /**
     * Runs the per-type queries off the UI thread and hands the merged list to the UI thread in
     * onPostExecute.
     */
    private class ResultRefresher extends BaseAsyncTask<Void> {
        private List<TagModel> checkedTags;
        private ArrayList<Object> newResults;

        private ResultRefresher(List<TagModel> checkedTags) {
            this.checkedTags = checkedTags;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The TreeMap is keyed by each type's configured sort order, so sections come out in
            // ascending order. For example, news at 1 and exhibitors at 2 puts news first. If two
            // types share an order value, the later put replaces the earlier list.
            Map<Integer, ArrayList<Object>> tempMap = new TreeMap<Integer, ArrayList<Object>>();
            // Cancellation is checked before each type's query, so a cancelled task stops at the
            // next check and leaves newResults null.
            if (!isCancelled()) {

                if (mFilter == FILTER_ALL || mFilter == FILTER_EXHIBITORS) {
                    // Find exhibitors
                    tempMap.put(getConfig().getExhibSortOrder(), findExhibitors(checkedTags));
                }

                if (!isCancelled()) {
                    if (mFilter == FILTER_ALL) {
                        // Find sponsors
                        tempMap.put(getConfig().getSponsorSortOrder(), findSponsors(checkedTags));
                    }

                    if (!isCancelled()) {
                        if (mFilter == FILTER_ALL) {
                            // Find programs
                            tempMap.put(getConfig().getProgramSortOrder(), findPrograms(checkedTags));
                        }

                        if (!isCancelled()) {
                            if (mFilter == FILTER_ALL) {
                                // Find news
                                tempMap.put(getConfig().getNewSortOrder(), findNews(checkedTags));
                            }

                            if (!isCancelled()) {
                                if (mFilter == FILTER_ALL || mFilter == FILTER_SPEAKERS) {
                                    // Find speakers
                                    tempMap.put(getConfig().getSpeakersSortOrder(), findSpeakers(checkedTags));
                                }

                                // The per-type lists are appended in key order into one flat list;
                                // section headers come from the sectionizer, not from this list.
                                if (!isCancelled()) {
                                    // Fill result list
                                    ArrayList<Object> filled = new ArrayList<Object>();
                                    for (ArrayList<Object> list : tempMap.values()) {
                                        filled.addAll(list);
                                    }
                                    newResults = filled;
                                }
                            }


                        }

                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            currentRefresher = null;
            if (newResults != null) {
                resultList.clear();
                resultList.addAll(newResults);
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Groups results by model type rather than by letter: each class maps to its cached section
     * title, and an unknown type gets an empty title.
     */
    private Sectionizer<Object> alphabetSectionizer = new Sectionizer<Object>() {
        @Override
        public String getSectionTitleForItem(Object instance) {
            return instance instanceof ProgramModel ? scheduleTitle :
                    instance instanceof NewsModel ? newsTitle :
                    instance instanceof SponsorModel ? sponsorsTitle :
                    instance instanceof ExhibitorModel ? exhibitorsTitle :
                     instance instanceof SpeakerModel ? speakersTitle :
                      instance instanceof MMmodel ? connectTitle : "";
           }
    };

    @Override
    public int getContentViewId() {
        return R.layout.search_by_tags;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public void update() {
        refreshSearchResult();
    }

    /**
     * Casts both items to BaseLocalizableModel and compares titles ignoring case, so "apple" sorts
     * before "Banana"; it is only used on lists of exhibitors or sponsors.
     */
    public static class ByTitleComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            return ((BaseLocalizableModel) lhs).getTitle().compareToIgnoreCase(
                    ((BaseLocalizableModel) rhs).getTitle());
        }
    }
    
    
    /**
     * Orders messages newest first by created time; for example, created 200 comes before 100.
     * Equal times fall back to the message text compared ignoring case.
     */
    public static class ConnectMessageComparator implements Comparator<Object> {
	    @Override
	    public int compare(Object lhs, Object rhs) {
	    	Long lhsDate = ((MMBasemodel) lhs).getCreated();
			Long rhsDate = ((MMBasemodel) rhs).getCreated();

			if (lhsDate < rhsDate)
				return 1;
			else if (lhsDate > rhsDate)
				return -1;
			else
				return ((MMBasemodel) lhs).getText().compareToIgnoreCase(
						((MMBasemodel) rhs).getText());
				
	    }
}
}
