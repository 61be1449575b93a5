package dev.pellezo.automod.core.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Builds an {@link SSLSocketFactory} from a CA bundle so the client can trust a custom CA. */
public final class TrustStores {

    private TrustStores() {
    }

    /**
     * Load a CA bundle: a {@code .jks}/{@code .p12}/{@code .pfx} keystore (uses {@code jksPassword}); any other file
     * is read as one or more PEM certificates concatenated in a single file.
     *
     * @throws IllegalArgumentException if the file is missing
     * @throws IllegalStateException    if the bundle cannot be loaded or holds no certificates
     */
    public static SSLSocketFactory fromBundle(String path, char[] jksPassword) {
        File file = new File(path);
        // A missing path or a directory fails here as IllegalArgumentException, before anything is
        // parsed and outside the wrapping catch below.
        if (!file.isFile()) {
            throw new IllegalArgumentException("ca bundle not found: " + path);
        }
        try {
            // The suffix test is case-sensitive, so "CA.JKS" or any unlisted suffix is read as
            // PEM. Both .p12 and .pfx load as PKCS12.
            KeyStore store = path.endsWith(".jks") || path.endsWith(".p12") || path.endsWith(".pfx")
                    ? loadKeyStore(file, path, jksPassword)
                    : loadPem(file);
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Every certificate entry in the store becomes a trust anchor, and the platform's
            // default CAs are not added.
            factory.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers the client presents no certificate of its own, and a null
            // SecureRandom lets the provider use its default.
            context.init(null, factory.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // This also wraps the IllegalArgumentException from a PEM file with no certificates,
            // so every load failure reaches callers as IllegalStateException.
            throw new IllegalStateException("cannot build trust store from " + path, e);
        }
    }

    private static KeyStore loadKeyStore(File file, String path, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance(path.endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            store.load(in, password);
        } finally {
            close(in);
        }
        return store;
    }

    private static KeyStore loadPem(File file) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            certificates = factory.generateCertificates(in);
        } finally {
            close(in);
        }
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("no certificates in " + file);
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, and entries cannot be set before a KeyStore is
        // loaded.
        store.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases run ca-0, ca-1 and so on, one per certificate, so no entry overwrites
            // another.
            store.setCertificateEntry("ca-" + (index++), certificate);
        }
        return store;
    }

    /**
     * Close failures are swallowed because the data has already been read, and throwing here would
     * mask an exception from the try body.
     */
    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
            // best effort
        }
    }
}
