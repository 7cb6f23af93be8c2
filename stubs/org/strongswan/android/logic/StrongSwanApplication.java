// Stand-in for strongSwan for Android's StrongSwanApplication (org.strongswan.android.logic, not served here):
// registers the "LocalCertificateStore" key store provider and keeps the application context.
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class StrongSwanApplication extends Application {
    private static Context context;

    static {
        LocalCertificateKeyStoreProvider.register();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The application context, or null before onCreate. */
    public static Context getContext() {
        return context;
    }
}
