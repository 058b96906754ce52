/*
 * Validates certificate chains by trying a trust manager built from a caller-supplied key store
 * first, then the platform's default trust manager if that one rejects the chain. The constructor
 * builds both managers and merges their accepted issuers into one array, which is computed once
 * and never rebuilt. Both the outer class and the nested wrapper obtain their X509 manager through
 * the shared findX509TrustManager helper. Setup failures surface as unchecked exceptions.
 */
package com.calmedor.android.app.network;

import com.calmedor.android.app.util.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements javax.net.ssl.X509TrustManager {
    private static final String TAG = "CustomTrustManager";

    private X509TrustManager mDefaultTrustManager;
    private X509TrustManager mLocalTrustManager;

    /**
     * Default-store issuers come first, then local-store issuers; a certificate present in both
     * stores appears twice.
     */
    private X509Certificate[] acceptedIssuers;

    public CustomTrustManager(KeyStore localTrustStore) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null key store makes the factory use the platform's default
            // trust material.
            tmf.init((KeyStore) null);

            mDefaultTrustManager = findX509TrustManager(tmf);
            // Throw exception if first trust manager is empty
            if(mDefaultTrustManager == null) {
                throw new IllegalStateException("Couldn't find X509TrustManager");
            }

            // Create second trust manager using local trust store
            mLocalTrustManager = new LocalStoreX509TrustManager(localTrustStore);

            // Create merged array with accepted certificates for both trust managers
            List<X509Certificate> certList = new ArrayList<X509Certificate>();
            for(X509Certificate cert : mDefaultTrustManager.getAcceptedIssuers()) {
                certList.add(cert);
            }
            for(X509Certificate cert : mLocalTrustManager.getAcceptedIssuers()) {
                certList.add(cert);
            }
            acceptedIssuers = certList.toArray(new X509Certificate[certList.size()]);
        } catch(GeneralSecurityException e) {
            // Checked setup errors such as an unknown algorithm or an unreadable key store are
            // rethrown unchecked, so the constructor declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType)
            throws CertificateException {
        try {
            LogUtils.dt(TAG, "checkClientTrusted() with local trust manager...");
            // Only a CertificateException from the local check triggers the fallback; the default
            // manager's verdict then decides, and its exception, not the local one, reaches the
            // caller.
            mLocalTrustManager.checkClientTrusted(cert, authType);
        } catch(CertificateException ce) {
            LogUtils.dt(TAG, "checkClientTrusted() with default trust manager...");
            // if local trust manager throw CertificateException - use default one
            mDefaultTrustManager.checkClientTrusted(cert, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType)
            throws CertificateException {
        try {
            LogUtils.dt(TAG, "checkServerTrusted() with local trust manager...");
            // Same order as for clients: a chain accepted by either store passes, and one rejected
            // by both throws the default manager's CertificateException.
            mLocalTrustManager.checkServerTrusted(cert, authType);
        } catch(CertificateException ce) {
            LogUtils.dt(TAG, "checkServerTrusted() with default trust manager...");
            // if local trust manager throw CertificateException - use default one
            mDefaultTrustManager.checkServerTrusted(cert, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The field array itself is returned, so a caller that writes into it changes what later
        // calls see.
        return acceptedIssuers;
    }

    /**
     * Returns the first X509TrustManager in the factory's list, or null if there is none; the
     * factory must already be initialized.
     */
    static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                return (X509TrustManager) tms[i];
            }
        }
        return null;
    }

    static class LocalStoreX509TrustManager implements X509TrustManager {
        private X509TrustManager trustManager;

        LocalStoreX509TrustManager(KeyStore localTrustStore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null store here would also select the default trust material, making both
                // checks use the same trust anchors.
                tmf.init(localTrustStore);

                trustManager = findX509TrustManager(tmf);
                if(trustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
            } catch(GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] cert, String authType)
                throws CertificateException {
            trustManager.checkClientTrusted(cert, authType);

        }

        @Override
        public void checkServerTrusted(X509Certificate[] cert, String authType)
                throws CertificateException {
            trustManager.checkServerTrusted(cert, authType);

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }
}
