package com.callavio.ibeacon.core;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.BeaconActionOccurrence;
import com.zalsano.nextel.models.mainmodels.BeaconRelatedActionModel;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.ProximityArea;

/**
 * Container for managing a beacon related action ENTERING/WHILE STAYING AND LEAVING
 */
public class BeaconActionStateMachine {
    /**
     * Together with the action type, the beacon id is the identity used by equals and by the
     * stored occurrence.
     */
    private int beaconId;
    private BeaconRelatedActionModel mAction;

    /**
     * Reflects only the latest sample, without the two-sample smoothing applied to
     * isInTheAreaCurrent.
     */
    private boolean isInTheAreaRawFlag = false;
    private boolean
            isInTheAreaCurrent = false,
            isInTheAreaPrevious = false;

    /**
     * Consecutive-sample counters. A state flip needs two samples in a row on the new side, so one
     * stray reading never changes the state.
     */
    private int nSamplesInArea = 0, nSamplesOutsideArea = 0;
    private long lastTimeEnteredArea;
    private long lastTimeLeaveTheArea;
    private BeaconActionOccurrence actionOccurrence;
    private String relatedInstanceClassName;
    private int relatedInstanceId;

    /**
     * Machine initialization
     * @param beaconId
     * @param action
     */
    public BeaconActionStateMachine(int beaconId, BeaconRelatedActionModel action, SQLiteDataHelper dbHelper) {
        this.beaconId = beaconId;
        this.mAction = action;
        // Loads the last stored trigger for this beacon and action type, keyed by the id an
        // occurrence built from that pair reports. It is null if the action never fired, which is
        // what lets a non-repeatable action fire once.
        this.actionOccurrence = dbHelper.getBeaconActionOccurrenceDao().queryForId(new BeaconActionOccurrence(beaconId, action.getActionType()).getId());
    }

    public int getBeaconId() {
        return beaconId;
    }

    public BeaconRelatedActionModel getAction() {
        return mAction;
    }

    public void setRelatedInstance(String relatedInstanceClassName, int relatedInstanceId) {
        this.relatedInstanceClassName = relatedInstanceClassName;
        this.relatedInstanceId = relatedInstanceId;
    }

    public String getRelatedInstanceClassName() {
        return relatedInstanceClassName;
    }

    public int getRelatedInstanceId() {
        return relatedInstanceId;
    }

    /**
     * Uses the raw, unsmoothed flag. Conditions other than ENTERING_AREA and LEAVING_AREA always
     * give false.
     */
    public boolean isInRequiredState() {
        boolean isInTheArea = false;
        switch (mAction.getActionCondition()) {
            case ENTERING_AREA:
                isInTheArea = isInTheAreaRawFlag;
                break;
            case LEAVING_AREA:
                isInTheArea = !isInTheAreaRawFlag;
                break;
        }
        return isInTheArea;
    }

    /**
     * Container for generic method of processing any recieved samples
     * @param sample any source that have sample data
     * @param dbHelper provides a dao implementation for register any trigger occurrences in the DB
     * @return true, if the action was triggered
     */
    public boolean processSample(GeneralBeaconSample sample, SQLiteDataHelper dbHelper) {
        // Samples for any other beacon leave the state untouched.
        if (sample.getBeaconId() != beaconId) {
            return false;
        }

        return processSampleDataInternal(sample.getTimestamp(), sample.getProximity(), dbHelper);
    }

    public boolean processNotFoundSample(SQLiteDataHelper dbHelper) {
        // A missing beacon counts as NOT_IN_RANGE at the current time, so repeated misses can
        // complete a leave.
        return processSampleDataInternal(
                System.currentTimeMillis(), ProximityArea.NOT_IN_RANGE, dbHelper
        );
    }

    /**
     * The logic that defines the beacon is in a given state (defined by the action condition)
     * @param timestamp
     * @param proximity
     * @param dbHelper
     * @return true, if the action was triggered
     */
    private boolean processSampleDataInternal(long timestamp, ProximityArea proximity, SQLiteDataHelper dbHelper) {
        boolean isTriggered = false;

        // Updated even when the block below is skipped, so isInRequiredState stays current after a
        // one-time action has fired.
        isInTheAreaRawFlag = isInTheArea(proximity, mAction.getProximityDefinition());

        // Once a non-repeatable action has an occurrence, smoothing and triggering stop for good,
        // and the counters freeze.
        if (mAction.isRepeatable() || actionOccurrence == null) {
            // 1.a Those which is repeatable, could be trigger in any circumstance
            // 1.b Those which isn't repeatable could be trigger only if they never occur in the past

            // 2 Handling average entering/leaving window configured in one fixed position in order to remove anomalies
            isInTheAreaPrevious = isInTheAreaCurrent;

            if (!isInTheAreaPrevious) {
                // the last state is out the area
                if (isInTheArea(proximity, mAction.getProximityDefinition())) {
                    nSamplesInArea++;
                    nSamplesOutsideArea = 0;

                    // Example: out, in, in. The second in-area sample makes the count 2 and sets
                    // the entry time to that sample's timestamp.
                    if (nSamplesInArea > 1) {
                        isInTheAreaCurrent = true;
                        lastTimeEnteredArea = timestamp;
                    }
                } else {
                    nSamplesInArea = 0;
                    nSamplesOutsideArea++;
                }
            } else {
                // the last state is in the area
                if (isOutsideTheArea(proximity, mAction.getProximityDefinition())) {
                    // we are not sure that beacon has gone regarding an easy fluctuation. We have to make sure of that.
                    nSamplesInArea = 0;
                    nSamplesOutsideArea++;

                    if (nSamplesOutsideArea > 1) {
                        isInTheAreaCurrent = false;
                        lastTimeLeaveTheArea = timestamp;
                    }
                } else {
                    nSamplesInArea++;
                    nSamplesOutsideArea = 0;
                }
            }

            // 3 Actually trigger an action for any state
            //
            // The action is triggered ONLY if:
            // 1) The current 'isInTheAreaCurrent' is true, or nSamplesInArea > 1 (the state window has passed)
            // 2) There is no triggered event OR repeat interval is exceed
            switch (mAction.getActionCondition()) {
                // Fires only on the sample where the smoothed state flips to inside. The gap from
                // the last occurrence to this entry must exceed the repeat interval, and an equal
                // gap does not fire.
                case ENTERING_AREA:
                    // Have to be triggered once
                    if (isInTheAreaCurrent && !isInTheAreaPrevious) {
                        // OK, the last occurrence is missing - it is the first time the action is triggered
                        if (actionOccurrence == null) {
                            isTriggered = true;
                        } else {
                            // wait for repeat interval
                            if (lastTimeEnteredArea - actionOccurrence.getTimeOccur() > mAction.getRepeatIntervalMilliseconds()) {
                                isTriggered = true;
                            }
                        }
                    }
                    break;
                // Mirror of entering: fires on the flip to outside, measured from the leave time.
                case LEAVING_AREA:
                    // Have to be triggered once
                    if (!isInTheAreaCurrent && isInTheAreaPrevious) {
                        // OK, the last occurrence is missing - it is the first time the action is triggered
                        if (actionOccurrence == null) {
                            isTriggered = true;
                        } else {
                            // wait for repeat interval
                            if (lastTimeLeaveTheArea - actionOccurrence.getTimeOccur() > mAction.getRepeatIntervalMilliseconds()) {
                                isTriggered = true;
                            }
                        }
                    }
                    break;
                // Example with a 60000 ms interval, entry at t=0 and no prior occurrence: fires on
                // the first inside sample after t=60000. After that, an occurrence newer than the
                // entry measures from the occurrence, so it fires again about every interval while
                // staying.
                case STAYING_IN_AREA:
                    // In the 'area' and (not ever occurs OR/AND (out of area occurrence and reentered the area OR the repeat interval is exceed ))
                    if (isInTheAreaCurrent) {
                        if (actionOccurrence == null) {
                            if (timestamp - lastTimeEnteredArea > mAction.getRepeatIntervalMilliseconds()) {
                                isTriggered = true;
                            }
                        } else {
                            if (lastTimeEnteredArea >= actionOccurrence.getTimeOccur()) {
                                if (timestamp - lastTimeEnteredArea > mAction.getRepeatIntervalMilliseconds()) {
                                    isTriggered = true;
                                }
                            } else {
                                if (timestamp - actionOccurrence.getTimeOccur() > mAction.getRepeatIntervalMilliseconds()) {
                                    isTriggered = true;
                                }
                            }
                        }
                    }
                    break;
            }

            if (isTriggered) {
                // The new occurrence takes the sample's timestamp. createOrUpdate then overwrites
                // the single row for this beacon and action type.
                actionOccurrence = new BeaconActionOccurrence(beaconId, mAction.getActionType());
                actionOccurrence.setTimeOccur(timestamp);
                actionOccurrence.setId(actionOccurrence.getId());

                dbHelper.getBeaconActionOccurrenceDao().createOrUpdate(actionOccurrence);
            }
        }

        return isTriggered;
    }

    /**
     * Thresholds nest as IMMEDIATE, NEAR, FAR. A NOT_IN_RANGE threshold acts like FAR, and a
     * NOT_IN_RANGE position never counts as inside.
     */
    private boolean isInTheArea(ProximityArea currentPosition, ProximityArea proxThreshold) {
        boolean result = false;
        switch (proxThreshold) {
            case AREA_IMMEDIATE:
                result = currentPosition == ProximityArea.AREA_IMMEDIATE;
                break;
            case AREA_NEAR:
                result = currentPosition == ProximityArea.AREA_IMMEDIATE || currentPosition == ProximityArea.AREA_NEAR;
                break;
            case AREA_FAR:
            case NOT_IN_RANGE:
                result = (currentPosition == ProximityArea.AREA_IMMEDIATE || currentPosition == ProximityArea.AREA_NEAR || currentPosition == ProximityArea.AREA_FAR);
                break;
        }

        return result;
    }

    /**
     * For the four listed thresholds this is the exact negation of isInTheArea.
     */
    private boolean isOutsideTheArea(ProximityArea currentPosition, ProximityArea proxThreshold) {
        boolean result = true;
        switch (proxThreshold) {
            case AREA_IMMEDIATE:
                result = currentPosition != ProximityArea.AREA_IMMEDIATE;
                break;
            case AREA_NEAR:
                result = currentPosition != ProximityArea.AREA_IMMEDIATE && currentPosition != ProximityArea.AREA_NEAR;
                break;
            case AREA_FAR:
            case NOT_IN_RANGE:
                result = currentPosition == ProximityArea.NOT_IN_RANGE;
                break;
        }

        return result;
    }

    /**
     * Copy current state fields
     * @param stateMachine to get fields at
     * @return true if a certain state was copied
     */
    public boolean copyStateFromSameMachine(BeaconActionStateMachine stateMachine) {
        // Copies only between machines for the same beacon and action type. isInTheAreaPrevious is
        // reset from current on the next sample anyway. The occurrence and related instance stay
        // this machine's own.
        if (this.equals(stateMachine)) {
            this.isInTheAreaRawFlag = stateMachine.isInTheAreaRawFlag;
            this.isInTheAreaCurrent = stateMachine.isInTheAreaCurrent;
            this.nSamplesInArea = stateMachine.nSamplesInArea;
            this.nSamplesOutsideArea = stateMachine.nSamplesOutsideArea;
            this.lastTimeEnteredArea = stateMachine.lastTimeEnteredArea;
            this.lastTimeLeaveTheArea = stateMachine.lastTimeLeaveTheArea;

            return true;
        }

        return false;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconActionStateMachine that = (BeaconActionStateMachine) o;

        if (getBeaconId() != that.getBeaconId()) return false;
        return mAction.getActionType() == that.mAction.getActionType();

    }
}
