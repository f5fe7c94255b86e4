package com.dratara.base;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import testing.Host;

/**
 * The app on a device without Google Play services: binding Play's advertising-id service fails, as
 * it does there. Under Robolectric the bind would succeed without ever connecting, and the Facebook
 * SDK's install report would wait for it forever on a shared AsyncTask thread. After each test the
 * player bound last is stopped, so no stream keeps playing into the next test.
 */
public class TestBaseApplication extends BaseApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate, which starts the SDKs that bind this service.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Stops the last bound player, so a stream started in one test cannot keep playing into
        // the next.
        Host.releasePlayer();
    }
}
