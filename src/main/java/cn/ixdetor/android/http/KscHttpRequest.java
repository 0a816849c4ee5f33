/*
 * Wraps one Apache HttpUriRequest whose class is chosen by HttpMethod at construction;
 * KscHttpTransmitter executes getRequest() as is, so callers attach headers, or a body through
 * setPostEntity, before handing it over.
 */
package cn.ixdetor.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One request for KscHttpTransmitter. Callers add headers to getRequest().
 */
public class KscHttpRequest {

    public enum HttpMethod {
        GET, POST, PUT
    }

    /**
     * Fixed at construction. The transmitter reads its isHttps and crtPath headers from this same
     * object.
     */
    private final HttpUriRequest mRequest;

    public KscHttpRequest(HttpMethod method, String url) {
        switch (method) {
            case POST:
                mRequest = new HttpPost(url);
                break;
            case PUT:
                mRequest = new HttpPut(url);
                break;
            // Only GET reaches here. setPostEntity casts to the entity-enclosing base class that
            // HttpPost and HttpPut share, and HttpGet is not one of them.
            default:
                mRequest = new HttpGet(url);
                break;
        }
    }

    /**
     * The body of a POST or PUT.
     */
    public void setPostEntity(HttpEntity entity) {
        ((HttpEntityEnclosingRequestBase) mRequest).setEntity(entity);
    }

    public HttpUriRequest getRequest() {
        return mRequest;
    }
}
