package com.quarirel;

import com.quarirel.standin.StandInSwitch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the stand-in switch for the test class that extends this. */
@RunWith(RobolectricTestRunner.class)
public abstract class SwitchTestBase {
    private static StandInSwitch standIn;

    /** Started inside the test's Android environment, whose TLS provider the switch then shares. */
    @Before
    public void startSwitch() throws Exception {
        if (null == standIn) {
            standIn = new StandInSwitch();
            standIn.start();
        }
    }

    @AfterClass
    public static void stopSwitch() throws Exception {
        standIn.stop();
        standIn = null;
    }
}
