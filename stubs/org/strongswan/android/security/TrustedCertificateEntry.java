// Stand-in for strongSwan for Android's TrustedCertificateEntry (org.strongswan.android.security, not served here).
package org.strongswan.android.security;

import java.security.cert.X509Certificate;

/**
 * Lacks strongSwan's subject name getters and Comparable ordering.
 */
public class TrustedCertificateEntry {
    private final String alias;
    private final X509Certificate certificate;

    public TrustedCertificateEntry(String alias, X509Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
