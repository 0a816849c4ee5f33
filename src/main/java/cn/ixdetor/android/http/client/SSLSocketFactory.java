package cn.ixdetor.android.http.client;

import java.security.KeyStore;

/**
 * An https socket factory trusting the certificates of a key store, or the system's.
 */
public class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    private static SSLSocketFactory sDefault;

    public SSLSocketFactory(KeyStore truststore) throws Exception {
        super(truststore);
    }

    /**
     * The shared factory that trusts the system's certificates.
     */
    public static synchronized SSLSocketFactory getSocketFactory() {
        if (sDefault == null) {
            try {
                sDefault = new SSLSocketFactory((KeyStore) null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sDefault;
    }
}
