/*
 * Builds one shared TLS setup that accepts a server only when the first certificate it presents
 * equals a certificate loaded from the app's assets. The first getInstance call creates the
 * instance. It reads the asset through the application context, wraps the certificate in
 * PinnedTrustManager, and initialises an SSLContext. Its socket factory, the trust manager and a
 * hostname verifier are then exposed for a client to use. Any failure is printed and leaves the
 * affected fields null.
 */
package ssl;

import android.content.Context;

import com.lorsator.emapp.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CertPinner {

    private static CertPinner instance = null;
    private static String certificateAsset = "xxxx.crt";
    /**
     * Returns true for any hostname and session, so no hostname check is applied.
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    private SSLContext sslContext;
    private SSLSocketFactory socketFactory;
    private X509Certificate serverCertificate;
    private PinnedTrustManager trustManager;

    private CertPinner() {
        initSsl();
    }

    public static CertPinner getInstance() {
        // Created on first use, so the asset is read and TLS is set up during the first call.
        if(instance == null){
            instance = new CertPinner();
        }
        return instance;
    }

    private void initSsl() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // If the certificate cannot be loaded, it is null here and the trust manager built
            // from it rejects every server.
            serverCertificate = loadCertificate(BaseApplication.getAppContext(), certificateAsset);
            trustManager = new PinnedTrustManager(serverCertificate);
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the asset cannot be opened or parsed; once the stream is opened, the
     * finally block closes it in either case.
     */
    private static X509Certificate loadCertificate(Context context, String certificateAsset) {
        X509Certificate cert = null;
        InputStream certificateStream = null;
        try {
            certificateStream = context.getAssets().open(certificateAsset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) factory.generateCertificate(certificateStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (certificateStream != null)
                try {
                    certificateStream.close();
                } catch (Throwable ignored) {
                }
        }
        return cert;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public PinnedTrustManager getTrustManager() {
        return trustManager;
    }

    public static final class PinnedTrustManager implements X509TrustManager {
        X509Certificate certificate;

        PinnedTrustManager(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty or missing chain, or a certificate that failed to load, rejects the
            // connection.
            if (chain == null || chain.length == 0 || certificate == null)
                throw new CertificateException("checkServerTrusted No trusted server cert found!");
            // Only the leaf at index 0 is compared, by equals, with the loaded certificate; the
            // rest of the chain is not looked at.
            X509Certificate ourCert = chain[0];
            if (!ourCert.equals(certificate))
                throw new CertificateException("checkServerTrusted No trusted server cert found!");
        }

        public X509Certificate[] getAcceptedIssuers() {
            // An empty array reports that no issuers are accepted.
            return new X509Certificate[0];
        }
    }
}
