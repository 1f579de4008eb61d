package com.zalsano.nextel.fragments;

/**
 * The device list of the error codes module: the user's favorite devices, as on the manuals
 * screen. A tap opens the error codes of the device (DeviceErrorsActivity, target action type 48).
 */
public class ErrorCodesListFragment extends ManualsListFragment {

    public ErrorCodesListFragment() {
        setMode(Mode.FAVORITES, 48, false);
    }
}
