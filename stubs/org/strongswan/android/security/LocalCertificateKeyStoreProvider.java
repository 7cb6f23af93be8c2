// Stand-in for strongSwan for Android's LocalCertificateKeyStoreProvider (org.strongswan.android.security, not served here):
// a security provider for the key store type "LocalCertificateStore".
package org.strongswan.android.security;

import java.security.Provider;
import java.security.Security;

public class LocalCertificateKeyStoreProvider extends Provider {
    private static final String NAME = "LocalCertificateKeyStoreProvider";

    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super(NAME, 1.0, "KeyStore of certificates kept in the app's storage");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }

    /** Installs this class's provider, replacing one left by another class loader (e.g. an earlier test sandbox). */
    public static synchronized void register() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == LocalCertificateKeyStoreProvider.class) return;
        if (installed != null) Security.removeProvider(NAME);
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }
}
