// Stand-in for strongSwan for Android's TrustedCertificateManager (org.strongswan.android.logic, not served here):
// reads the CA certificates of the "LocalCertificateStore" key store.
package org.strongswan.android.logic;

import android.util.Log;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;

public class TrustedCertificateManager {
    private static final String TAG = "TrustedCertificateManager";
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    public enum TrustedCertificateSource {
        LOCAL
    }

    private Hashtable<String, X509Certificate> local = new Hashtable<>();
    private boolean loaded;

    static {
        // The VPN screens read this manager before they import into "LocalCertificateStore".
        LocalCertificateKeyStoreProvider.register();
    }

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /** Reads the stores, unless they were read since the last reset(). */
    public synchronized TrustedCertificateManager load() {
        if (!loaded) {
            local = readLocalStore();
            loaded = true;
        }
        return this;
    }

    /** Makes the next load() read the stores again. */
    public synchronized void reset() {
        loaded = false;
    }

    /** Alias to certificate, a copy. */
    public synchronized Hashtable<String, X509Certificate> getCACertificates(TrustedCertificateSource source) {
        return new Hashtable<>(local);
    }

    private static Hashtable<String, X509Certificate> readLocalStore() {
        Hashtable<String, X509Certificate> certificates = new Hashtable<>();
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            for (String alias : Collections.list(store.aliases())) {
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) certificates.put(alias, (X509Certificate) certificate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the local certificate store", e);
        }
        return certificates;
    }
}
