// Stand-in for strongSwan for Android's local certificate key store (org.strongswan.android.security, not served here):
// keeps each certificate as a DER file named by its alias in the app's files dir ("local_certificates").
package org.strongswan.android.security;

import android.app.ActivityThread;
import android.content.Context;

import org.strongswan.android.logic.StrongSwanApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private static final String ALIAS_PREFIX = "local:";

    private File directory;

    /** The store's directory: in the app's files dir, else (no application running) in the temp dir. */
    private static File storeDirectory() {
        Context context = StrongSwanApplication.getContext();
        if (context == null) context = ActivityThread.currentApplication();
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "local_certificates");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        // Ignores the stream and password and opens the shared directory, so load(null, null) sees
        // every certificate saved before, not the empty store it gives for the JDK's file-based
        // key store types.
        directory = storeDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // Each entry is written to its file when it is set.
    }

    /** A null alias is made from the certificate's SHA-1 fingerprint. */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            byte[] encoded = cert.getEncoded();
            if (alias == null) alias = ALIAS_PREFIX + hex(MessageDigest.getInstance("SHA-1").digest(encoded));
            Files.write(file(alias).toPath(), encoded);
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyStoreException("Cannot store the certificate", e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            File file = file(alias);
            if (!file.isFile()) return null;
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (KeyStoreException | IOException | CertificateException e) {
            return null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        String[] names = directory.list();
        if (names != null) Collections.addAll(aliases, names);
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return file(alias).isFile();
        } catch (KeyStoreException e) {
            return false;
        }
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        File file = file(alias);
        if (file.isFile() && !file.delete()) throw new KeyStoreException("Cannot delete " + alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : Collections.list(engineAliases())) {
            if (cert.equals(engineGetCertificate(alias))) return alias;
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            File file = file(alias);
            return file.isFile() ? new Date(file.lastModified()) : null;
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This store holds certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This store holds certificates only");
    }

    /**
     * Aliases become file names, so empty ones, ones containing a slash, "." and ".." are refused
     * with KeyStoreException, which the getters turn into null or false.
     */
    private File file(String alias) throws KeyStoreException {
        if (alias == null || alias.isEmpty() || alias.contains("/") || alias.equals(".") || alias.equals("..")) {
            throw new KeyStoreException("Invalid alias: " + alias);
        }
        return new File(directory, alias);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }
}
