package com.zalsano.nextel.host;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What the app's tests share: the phone a test runs the app on, closed after it, and a folder for content files. */
public abstract class PhoneTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }
}
