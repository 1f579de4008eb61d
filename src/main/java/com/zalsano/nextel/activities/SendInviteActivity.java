/*
 * Lets the user pick a meeting start date and time, an end time on the same day and an optional
 * location, then sends an invite for one user through SendInviteTask. onCreate reads the author
 * and invited ids from the intent extras and wires the clickable rows. It also uses the local
 * database to decide whether the location row is shown and to put the invited user's name in the
 * title. The start is chosen with a date dialog followed by a time dialog. The end is chosen only
 * with a time dialog whose date is copied from the start, so the end picker does nothing until a
 * start time is set. The clickDone flags, shared by the open, cancel and set handlers, decide
 * whether a pick is applied, and the isSelected flags gate checkFields before sending.
 */
package com.zalsano.nextel.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.SendInviteTask;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.widgets.SelectLocationDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity for sending invite to another user
 */
public class SendInviteActivity extends BaseActivity implements
        SelectLocationDialog.SelectLocationListener {

    // Constants.
    public final static String ARG_AUTHOR_ID = "authorId";
    public final static String ARG_INVITED_ID = "invitedId";
    /**
     * 600000 ms, used both as the minimum meeting length in checkFields and as the default gap
     * between 'from' and a newly created 'till'.
     */
    private final int TEN_MINUTE = 1000 * 60 * 10;

    // Data.
    private String authorId;
    /**
     * Used as the primary key for the user lookup in onCreate and as the only element of the
     * invitee array passed to SendInviteTask.
     */
    private int invitedId;
    /**
     * Both are null until their picker is first opened; 'till' always has its year, month and day
     * forced to those of 'from'.
     */
    private Calendar from, till;
    /**
     * Set true when the 'from' picker opens and false when its cancel button is pressed; the
     * 'from' date and time listeners ignore their callbacks while it is false.
     */
    private boolean clickDoneFrom = false;
    /**
     * Becomes true only once a 'from' time has been applied and is never reset, so a cancelled
     * later edit keeps the earlier choice valid.
     */
    private boolean isFromSelected = false;
    private boolean clickDoneTill = false;
    private boolean isTillSelected = false;
    /**
     * -1 means no location chosen; it is passed to SendInviteTask as is, while the location dialog
     * receives 0 in its place.
     */
    private int locationId = -1;
    private int floorId = -1;

    // Views.
    private TextView locationView;
    private TextView fromView;
    private TextView tillView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.send_invite_title));
        title = (TextView) findViewById(R.id.title);
        // The starting intent must carry extras; a missing author id reads as null and a missing
        // invited id as 0.
        authorId = getIntent().getExtras().getString(ARG_AUTHOR_ID);
        invitedId = getIntent().getExtras().getInt(ARG_INVITED_ID);

        /** Assign views. */

        fromView = (TextView) findViewById(R.id.date_from);
        tillView = (TextView) findViewById(R.id.date_till);
        locationView = (TextView) findViewById(R.id.location);

        /** Assign onClickListeners. */

        findViewById(R.id.select_date_from).setOnClickListener(onSelectFromClickListener);
        findViewById(R.id.select_date_till).setOnClickListener(onSelectTillClickListener);
        findViewById(R.id.select_location).setOnClickListener(onSelectLocationsClickListener);
        fromView.setOnClickListener(onSelectFromClickListener);
        tillView.setOnClickListener(onSelectTillClickListener);
        locationView.setOnClickListener(onSelectLocationsClickListener);
        findViewById(R.id.send).setOnClickListener(onSendClickListener);

        /** Show location selector if there are locations. */

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        // The helper is released in the finally block even if a query throws; the parent row of
        // the location view is hidden when no meeting locations exist for the current language.
        try {
            ((View) locationView.getParent()).setVisibility(dbHelper.getPreparedQueries().haveLocationsForMeetings(Global.currentLanguage) ? View.VISIBLE : View.GONE);

            /** Get title with invited name. */

            MMUserModel invitedModel = dbHelper.getMMUserDAO().queryForId(invitedId);

            // If no user has this id, the title keeps its layout text.
            if (invitedModel != null) {
                title.setText(invitedModel.getCurrentName());
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Check field before sending invite.
     *
     * @return true if check fields was success.
     */
    private boolean checkFields() {
        // Checks run in order and only the first failure is shown. Example: from 14:00 and till
        // 14:05 pass the first four checks, but 300000 ms is below 600000, so the ten-minute error
        // is shown.
        boolean result = false;

        /** Check selected periods and send error if invalid. */

        if (!isFromSelected) {
            showError(R.string.send_invite_date_from_not_selected);
        } else if (!isTillSelected) {
            showError(R.string.send_invite_date_till_not_selected);
        } else if (from.before(Calendar.getInstance())) {
            showError(R.string.send_invite_error_from_in_the_past);
        } else if (till.before(from)) {
            showError(R.string.send_invite_error_till_before_from);
        } else if (till.getTimeInMillis() - from.getTimeInMillis() < TEN_MINUTE) {
            showError(R.string.send_invite_error_more_than_10_minutes);
        } else {
            result = true;
        }

        return result;
    }

    private void showError(int strResId) {
        Toast.makeText(SendInviteActivity.this, getString(strResId), Toast.LENGTH_LONG).show();
    }

    /**
     * Send invite to another user.
     */
    private View.OnClickListener onSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /** If network is unavailable send error to user. */

            if (!Network.isNetworkAvailable(SendInviteActivity.this)) {
                // Connectivity is checked before validation, so no field errors are shown while
                // offline.
                Toast.makeText(SendInviteActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
            } else {
                /** Check fields for validation. */

                if (checkFields()) {
                    /** Create and execute AsyncTask for sending invite. */

                    new SendInviteTask(SendInviteActivity.this, null,
                            DateUtils.NETWORKING_INVITE_SEND.format(from.getTime()),
                            DateUtils.NETWORKING_INVITE_SEND.format(till.getTime()),
                            new int[]{
                                    invitedId
                            },
                            locationId,
                            authorId) {
                        // Runs after the task finishes; on success the screen is closed via
                        // onBackPressed, on failure the picked values stay for another attempt.
                        // Both dates are formatted with DateUtils.NETWORKING_INVITE_SEND and the
                        // location is the raw locationId.
                        @Override
                        protected void onPostExecute(Boolean isSend) {
                            super.onPostExecute(isSend);

                            /** Show message to user. */

                            Toast.makeText(getContext(), getContext().getString(
                                    isSend ? R.string.send_invite_success : R.string.send_invite_error), Toast.LENGTH_LONG).show();

                            /** If invite was sent then move back. */

                            if (isSend) {
                                onBackPressed();
                            }
                        }
                    }.execute();
                }
            }
        }
    };

    /**
     * Show select location dialog.
     */
    private View.OnClickListener onSelectLocationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen location comes back through setSelectedLocationData, which this activity
            // implements as the dialog's listener.
            new SelectLocationDialog(SendInviteActivity.this, R.style.SelectFloorDialog,
                    locationId == -1 ? 0 : locationId, floorId == -1 ? 0 : floorId);
        }
    };

    /**
     * Show a select 'from' date dialog.
     */
    private View.OnClickListener onSelectFromClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The first open starts the picker at the current date; later opens start at the
            // previously chosen value.
            if (from == null) {
                from = Calendar.getInstance();
            }
            clickDoneFrom = true;

            /** Create and show a dialog. */

            DatePickerDialog dialog = new DatePickerDialog(SendInviteActivity.this,
                    onFromDateSetListener,
                    from.get(Calendar.YEAR),
                    from.get(Calendar.MONTH),
                    from.get(Calendar.DAY_OF_MONTH));
            // The cancel button is replaced only on API 19 and above, so that cancelling clears
            // clickDoneFrom and the pending pick is ignored.
            if (Build.VERSION.SDK_INT >= 19) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickDoneFrom = false;
                            }
                        });
            }
            dialog.show();
        }
    };

    /**
     * Show a select 'till' time dialog.
     */
    private View.OnClickListener onSelectTillClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            /** Start date must be selected before end date selection. */

            if (isFromSelected) {
                /** Default to ten minutes after 'from'. */

                if (till == null) {
                    // Default end is ten minutes after 'from'. Example: from 23:55 gives till
                    // 00:05 the next day, and the set call below moves it back to from's day, so
                    // it lands before 'from' and fails validation unless changed.
                    till = Calendar.getInstance();
                    till.setTimeInMillis(from.getTimeInMillis() + TEN_MINUTE);
                }

                /** Set data. */

                clickDoneTill = true;
                // Forces the end onto the start's day each time the picker opens, which also
                // applies a 'from' date change made after 'till' was created.
                till.set(from.get(Calendar.YEAR),
                        from.get(Calendar.MONTH),
                        from.get(Calendar.DAY_OF_MONTH));

                /** Create and show time selector dialog. */

                TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, onTillTimeSetListener,
                        till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE), true);
                if (Build.VERSION.SDK_INT >= 19) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clickDoneTill = false;
                                }
                            });
                }
                dialog.show();
            }
        }
    };

    /**
     * Listener for selecting 'from' date and time.
     */

    private DatePickerDialog.OnDateSetListener onFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The date is written into 'from' right away; if the following time dialog is
            // cancelled, the new date stays in 'from' but isFromSelected and the shown text are
            // not updated.
            if (clickDoneFrom) {
                /** When a date for 'from' selected need select time. */

                from.set(year, month, day);

                TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, onFromTimeSetListener,
                        from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), true);
                if (Build.VERSION.SDK_INT >= 19) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clickDoneFrom = false;
                                }
                            });
                }
                dialog.show();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onFromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneFrom) {
                // Marks the start as complete, which unlocks the 'till' picker and the first
                // validation check.
                isFromSelected = true;

                /** Set selected time. */

                from.set(from.get(Calendar.YEAR),
                        from.get(Calendar.MONTH),
                        from.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute);

                /** Show selected time. */

                fromView.setText(new SimpleDateFormat("dd MMM yyyy - HH:mm", new Locale(Global.currentLanguage)).format(from.getTime()));

                /** Move 'till' to the same day, keeping its time. */

                if (isTillSelected) {
                    // Keeps the end on the same day as the new start with its own hour and minute.
                    // Example: till at 15:30 on the 3rd and a new from on the 5th at 14:00 gives
                    // till at 15:30 on the 5th.
                    till.set(from.get(Calendar.YEAR),
                            from.get(Calendar.MONTH),
                            from.get(Calendar.DAY_OF_MONTH),
                            till.get(Calendar.HOUR_OF_DAY),
                            till.get(Calendar.MINUTE));

                    tillView.setText(new SimpleDateFormat("dd MMM yyyy - HH:mm", new Locale(Global.currentLanguage)).format(till.getTime()));
                }
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onTillTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneTill) {
                // The date again comes from 'from', so the end is never on a different day than
                // the start.
                isTillSelected = true;

                /** Set selected time. */

                till.set(from.get(Calendar.YEAR),
                        from.get(Calendar.MONTH),
                        from.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute);

                /** Show selected time. */

                tillView.setText(new SimpleDateFormat("dd MMM yyyy - HH:mm", new Locale(Global.currentLanguage)).format(till.getTime()));
            }
        }
    };

    /**
     * Called by SelectLocationDialog; floorId is kept only so the dialog can reopen at the same
     * floor and is not sent with the invite.
     */
    @Override
    public void setSelectedLocationData(String title, int locationId, int floorId) {
        locationView.setText(title);
        this.locationId = locationId;
        this.floorId = floorId;
    }

    /**
     * Fixed answers to BaseActivity's configuration queries for this screen.
     */
    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        // This layout must contain every view id looked up in onCreate, since those lookups are
        // dereferenced without null checks.
        return R.layout.create_invite_activity;
    }
}
