/*
 * Gives PinnedTrustManager a one-certificate chain and checks that it accepts the chain only when
 * its table holds that certificate's RSA modulus as written by BigInteger.toString(16). It must
 * throw CertificateException for a wrong, empty or null table and for an empty chain.
 */
package com.beldevio.android.appexe.utils;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class PinnedTrustManagerTest {
    /** Self-signed, RSA, valid 2020 to 2129. */
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBzzCCATigAwIBAgIJAIqj764XTQ3cMA0GCSqGSIb3DQEBCwUAMBcxFTATBgNV\n"
            + "BAMTDHRlc3QuaW52YWxpZDAgFw0yMDAxMDExOTMxMTVaGA8yMTI5MDcwODE5MzEx\n"
            + "NVowFzEVMBMGA1UEAxMMdGVzdC5pbnZhbGlkMIGfMA0GCSqGSIb3DQEBAQUAA4GN\n"
            + "ADCBiQKBgQCoMm9oUUesOWLkbVE38WnTSWhNnsMzqE4BlxjSuV34Tujfefdnmflu\n"
            + "ME9uO+tchDKALVc94T+0RLI2J6hqKctINKNjqsnOeO4KIF/sHTo1lDcSnZhCIWxx\n"
            + "Iu5Z8ZfFKK+q+303UON+m2iNj+PACG+WaeZ06LT3awbzp8/CXxWYBwIDAQABoyEw\n"
            + "HzAdBgNVHQ4EFgQU4BXoHNkqQ2nTg9c4Z8aW20wVR68wDQYJKoZIhvcNAQELBQAD\n"
            + "gYEAImGQPvX8kPax2aPi+RK0U4zyrIsIwHruNOoRKfmxqy6WbkLGdXIA+oAW7NUh\n"
            + "1/hOByetKUtGJuUSVwRS2bTLZyBuY9q/QeVIHcv6esczYfrTKml+0Axwt+5KCWDK\n"
            + "S2ztEs/KT0EmVT5qsi95vP0Jtr7QnNp/BTQWObhmsomM9Ts=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void trustsOnlyCertificatesWhoseKeyIsInTheTable() throws Exception {
        // PEM text is ASCII, so US-ASCII bytes give the factory exactly the armour and base64
        // lines.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
        // toString(16) yields lowercase hex with no sign or leading zeros, and the test's tables
        // hold the key in this form.
        String key = ((RSAPublicKey) cert.getPublicKey()).getModulus().toString(16);
        X509Certificate[] chain = {cert};

        // One matching entry is enough, even after a non-matching one; returning without an
        // exception is the pass.
        new PinnedTrustManager(new String[] {"00ff", key}).checkServerTrusted(chain, "RSA");

        for (String[] table : new String[][] {{"00ff"}, {}, null}) {
            try {
                new PinnedTrustManager(table).checkServerTrusted(chain, "RSA");
                // fail throws AssertionError, which the catch below does not take, so a wrongly
                // trusted chain still fails the test.
                fail("a certificate whose key is not in the table was trusted");
            } catch (CertificateException expected) {
            }
        }
        try {
            new PinnedTrustManager(new String[] {key}).checkServerTrusted(new X509Certificate[0], "RSA");
            fail("an empty chain was trusted");
        } catch (CertificateException expected) {
        }
    }
}
