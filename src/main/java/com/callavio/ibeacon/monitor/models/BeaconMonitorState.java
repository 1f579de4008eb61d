package com.callavio.ibeacon.monitor.models;

/**
 * Indicates Monitor service state
 *
 */
public enum BeaconMonitorState {
    /**
     * The scheduler waits out TURNING_ON and TURNING_OFF before issuing a new command.
     */
    TURNING_ON, TURNED_ON, TURNING_OFF, TURNED_OFF
}
