package com.solvinia.bbflowmeter;

import android.app.Activity;
import android.app.Application;

/**
 * Holds the one Bluetooth link of the app, so that it outlives each screen.
 */
public class BtApplication extends Application {

    private BtHandler mBtHandler;

    /**
     * Creates the handler on the first call; later calls keep the link that is already there.
     */
    public void initBT(Activity parent) {
        if (mBtHandler == null) {
            mBtHandler = new BtHandler(parent);
        }
    }

    public BtHandler getBtHandler() {
        return mBtHandler;
    }
}
