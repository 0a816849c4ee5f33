package cn.ixdetor.android.http;

import android.content.Context;
import android.text.TextUtils;

import cn.ixdetor.android.http.client.SSLSocketFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs KscHttpRequests on an Apache DefaultHttpClient, one at a time. A request whose "isHttps"
 * header is "1" and whose "crtPath" header names a saved certificate makes https trust that
 * certificate.
 */
public class KscHttpTransmitter {
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private DefaultHttpClient mClient;
    private String mTrustedCrtPath;

    /**
     * Everything a request needs comes with it, so the context is not kept.
     */
    public KscHttpTransmitter(Context context) {
    }

    /**
     * Never returns null. A transport failure (a ConnectTimeoutException or
     * SocketTimeoutException on timeouts) or a status of 300 and above is put in getError(). The
     * body is read into memory here, so the connection is free again whether or not the caller
     * reads it. cacheMode is always 0: responses are not cached.
     */
    public synchronized KscHttpResponse execute(KscHttpRequest request, int cacheMode) {
        KscHttpResponse response = new KscHttpResponse(null);
        HttpUriRequest httpRequest = request.getRequest();
        response.setOrigRequest(httpRequest);
        try {
            HttpResponse httpResponse = getClient(httpRequest).execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                httpResponse.setEntity(new BufferedHttpEntity(entity));
            }
            response.handleResponse(request, httpResponse, false);
        } catch (Exception e) {
            response.setError(e);
        }
        return response;
    }

    private DefaultHttpClient getClient(HttpUriRequest request) throws Exception {
        if (mClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
            mClient = new DefaultHttpClient(params);
        }
        String crtPath = getHeader(request, "crtPath");
        if ("1".equals(getHeader(request, "isHttps")) && !TextUtils.isEmpty(crtPath)
                && !crtPath.equals(mTrustedCrtPath)) {
            trustCertificate(crtPath);
            mTrustedCrtPath = crtPath;
        }
        return mClient;
    }

    /**
     * Https then trusts only the saved server certificate, for the host names it carries.
     */
    private void trustCertificate(String crtPath) throws Exception {
        InputStream in = new FileInputStream(crtPath);
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("trust",
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
            SSLSocketFactory factory = new SSLSocketFactory(trustStore);
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            mClient.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", factory, 443));
        } finally {
            in.close();
        }
    }

    private static String getHeader(HttpUriRequest request, String name) {
        Header header = request.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }
}
