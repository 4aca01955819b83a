package com.dalrovex.internetradio;

import org.acra.ACRA;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Runs the tests as Android would host the app: Android always has a default uncaught-exception
 * handler, which ACRA.init chains to, and ACRA's own handler would end the JVM, so it is turned off
 * once the Application has started it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void prepareTest(Object test) {
            ACRA.getErrorReporter().setEnabled(false);
            super.prepareTest(test);
        }
    }
}
