package com.dratara.base;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a device without Google Play services: binding Play's advertising-id service fails, as
 * it does there. Under Robolectric the bind would succeed without ever connecting, and the Facebook
 * SDK's install report would wait for it forever on a shared AsyncTask thread.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
