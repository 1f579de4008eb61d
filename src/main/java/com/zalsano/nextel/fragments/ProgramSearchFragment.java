/*
 * Searches programs as the user types and lists the matches, opening a details screen for a tapped
 * row. The event id and in-event flag scope every query built in getSearchCursor; they come from
 * setData and survive recreation through the saved-state bundle. Typing swaps the adapter's
 * cursor: non-empty text is wrapped in % wildcards, and empty text clears the list. The cancel
 * icon on the right clears the text, which empties the list through the same watcher, and update
 * reruns the last query given to updateSearch.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ProgramDetailsActivity;
import com.zalsano.nextel.adapters.ProgramCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;

public class ProgramSearchFragment extends BaseFragment {

    private EditText searchField;
    /**
     * These two fields are passed to the program search unchanged, and onCreateView runs the first
     * query with them, so setData has to be called before the view is created.
     */
    private int eventId;
    private boolean isInEvent;
    /**
     * Only updateSearch sets this, not typing in the field, so update repeats whatever
     * updateSearch last received.
     */
    private String currentQuery;
    private ProgramCursorAdapter adapter;

    private AdapterView.OnItemClickListener programListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Starting through the activity sends the result for request code 1852 to the
            // activity's onActivityResult. The row id is narrowed to int for the "id" extra, and
            // the host's "title" extra is passed through.
            getActivity().startActivityForResult(new Intent(activity, ProgramDetailsActivity.class)
                            .putExtra("id", (int) id)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")),
                    1852);
        }
    };

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ProgramSearchFragment setData(int eventId, boolean isInEvent) {
        this.eventId = eventId;
        this.isInEvent = isInEvent;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the values already held in the fields when a key is absent.
            eventId = savedInstanceState.getInt("eventId", eventId);
            isInEvent = savedInstanceState.getBoolean("isInEvent", isInEvent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventId", eventId);
        outState.putBoolean("isInEvent", isInEvent);
    }

    @Override
    public void onDestroyView() {
        // A null cursor makes the adapter drop its current result set before the view goes away.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fagment, container, false);
        // Consuming every touch on the root keeps taps from falling through to views beneath this
        // fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        searchField = (EditText) view.findViewById(R.id.search_container).findViewById(R.id.search_field);
        searchField.setVisibility(View.GONE);
        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        searchField.addTextChangedListener(editTextWatcher);
        searchField.setOnTouchListener(mOnTouchListener);

        ListView listView = (ListView) view.findViewById(R.id.exhibitors_search_list);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(programListener);
        // The first cursor comes from an empty query string, without the % wildcards that
        // updateSearch and the watcher add.
        adapter = new ProgramCursorAdapter(getActivity(), getSearchCursor(""));
        listView.setAdapter(adapter);

        return view;
    }

    private Cursor getSearchCursor(String query) {

        SQLiteDataHelper helper = getHelperInternal();
        // The finally block releases the helper right after the query call, whether it succeeds or
        // throws; the returned cursor goes to the caller.
        try {
            return helper.getPreparedQueries().searchPrograms(Global.currentLanguage,
                    eventId,
                    isInEvent,
                    query,
                    "_id",
                    "startTime",
                    "endTime",
                    "localizedProgramsTitle",
                    "image",
                    "favorite");
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    public void updateSearch(String query) {
        currentQuery = query;
        // TextUtils.isEmpty treats null as empty, so a null query also clears the list; otherwise
        // "jazz" becomes "%jazz%", with wildcards on both sides.
        if (!TextUtils.isEmpty(query)) {
            adapter.changeCursor(getSearchCursor("%" + query + "%"));
            adapter.notifyDataSetChanged();
        } else {

            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        }
    }

    private TextWatcher editTextWatcher = new TextWatcher() {

        //This is the textwatcher used in order to track changes on editText
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While text is present, the cancel icon replaces the search icon; when the field
            // empties, the search icon returns and the cursor is set to null.
            String search = searchField.getText().toString();
            if (!search.isEmpty()) {
                searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel, 0);
                adapter.changeCursor(getSearchCursor("%" + search + "%"));
                adapter.notifyDataSetChanged();

            } else {
                searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                adapter.changeCursor(null);
                adapter.notifyDataSetChanged();

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This acts only on release. It runs when a right-hand drawable exists, which is the
            // cancel icon shown while there is text, and the raw X of the touch lies within that
            // drawable's width of the field's right edge. Clearing the text then fires
            // onTextChanged, which resets the list and the icon.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (searchField.getCompoundDrawables()[2] != null) {
                    Drawable rightEdge = searchField.getCompoundDrawables()[2];
                    if (event.getRawX() >= (searchField.getRight() - rightEdge.getBounds().width()))
                        searchField.setText("");
                }
            }
            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            return false;
        }
    };

    @Override
    public void update() {
        // Rebuilds the list for the last query given to updateSearch.
        updateSearch(currentQuery);
    }
}
