/*
 * Checks that RdVECore.initialize, run as if for the first time, marks the engine initialized and
 * creates a temp folder inside the given work folder.
 */
package com.rd.vecore;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RdVECoreTest {

    @Test
    public void initializeMakesTheEngineUsable() throws Exception {
        // statics outlive a test class in Robolectric's shared sandbox: start as a new process
        Field initialized = RdVECore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The target is null because the field is static. Setting it to false makes initialize run
        // its full setup again, instead of seeing an earlier test's run.
        initialized.setBoolean(null, false);
        Application app = RuntimeEnvironment.getApplication();
        File work = new File(app.getCacheDir(), "rd");
        RdVECore.initialize(app, work.getPath(), "key", null, false);
        assertTrue(RdVECore.isInitialized());
        assertTrue(new File(work, "temp").isDirectory());
    }
}
