package com.zalsano.nextel.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.InvitationsCursorAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.widgets.ReviewInviteDialog;

/**
 * Invitations tab of the program: the current user's pending meeting invitations, read from the
 * local database. A tap opens ReviewInviteDialog, whose host activity must implement
 * ReviewInviteDialog.UpdateInvitationsListener and call update() after an answer.
 */
public class InvitationsListFragment extends BaseFragment {

    /**
     * Columns InvitationsCursorAdapter reads by name, plus the invitation id as _id, which
     * CursorAdapter needs and the click handler passes on.
     */
    private static final String[] COLUMNS = {
            "I._id AS _id",
            "startTime",
            "endTime",
            "rating",
            "image",
            "first_name",
            "last_name",
            "name_insertion",
            "full_name"
    };

    private ListView mList;
    private InvitationsCursorAdapter mAdapter;
    private int currentUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.networking_users, container, false);

        mList = (ListView) view.findViewById(R.id.list_view);
        mList.setEmptyView(view.findViewById(R.id.empty_view));
        mList.setOnItemClickListener(onItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            currentUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));

            mAdapter = new InvitationsCursorAdapter(getActivity(), getCursor(dbHelper), config.isScoreEnabled());
            mList.setAdapter(mAdapter);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Rereads the list. The host may call it before the view exists (the tab's fragment is added
     * asynchronously); the first read then happens in onActivityCreated.
     */
    @Override
    public void update() {
        if (mAdapter == null) {
            return;
        }

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            mAdapter.changeCursor(getCursor(dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private Cursor getCursor(SQLiteDataHelper dbHelper) {
        // -1 lists every pending invitation instead of a single one.
        return dbHelper.getPreparedQueries().getInvitations(-1, currentUserId, COLUMNS);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog shows itself; the row id is the invitation id.
            new ReviewInviteDialog(getActivity(), (int) id);
        }
    };
}
