/*
 * An X509TrustManager that judges a chain only by its first certificate. That certificate must be
 * within its validity dates and carry an RSA key whose modulus, as hex, matches a pinned entry.
 * Client and server checks apply the same test.
 */
package com.beldevio.android.appexe.utils;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate is in date and its RSA public key (the modulus as
 * lowercase hex) is one of the pinned keys in the table it is given. Everything else is refused.
 */
public class PinnedTrustManager implements X509TrustManager {
    private final String[] pinnedKeys;

    public PinnedTrustManager(String[] pinnedKeys) {
        // Copied, so later changes to the caller's array have no effect; null means nothing is
        // pinned and every chain is refused.
        this.pinnedKeys = pinnedKeys == null ? new String[0] : pinnedKeys.clone();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkPinned(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkPinned(chain);
    }

    private void checkPinned(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("no certificate");
        }
        // Only the first certificate is read; the others in the chain are not looked at.
        X509Certificate leaf = chain[0];
        leaf.checkValidity();
        PublicKey key = leaf.getPublicKey();
        if (!(key instanceof RSAPublicKey)
                || !Arrays.asList(pinnedKeys).contains(((RSAPublicKey) key).getModulus().toString(16))) {
            throw new CertificateException("certificate key is not pinned");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
