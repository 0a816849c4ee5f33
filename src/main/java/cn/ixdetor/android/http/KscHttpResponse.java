/*
 * Holds the result of one HTTP request: the original request, the raw response and any error.
 * handleResponse stores the request and the response, and it turns any status of 300 or more into
 * a stored error. Callers then check getError and read the status code or the entity. getEntity
 * unwraps gzip bodies so that callers always read plain content.
 */
package cn.ixdetor.android.http;

import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * <b>责任：</b> Http 请求的返回封装，提供非线程安全的 API 
 * </p>
 */
public class KscHttpResponse {
    private final NetCacheManager mCache;
    
    private HttpUriRequest mOrigRequest;
    private HttpResponse mResponse;
    private Throwable mError;
    
    //===== ===== ===== ===== interface for non-block request ===== ===== ===== =====
    public KscHttpResponse(NetCacheManager cache) {
        mCache = cache;
    }
    
    void setOrigRequest(HttpUriRequest request) {
        mOrigRequest = request;
    }

    /**
     * Any status of 300 or more counts as a failure, redirects included. The stored error code is
     * always 503 and the real status line is the message. For example, a 404 gives
     * SybedorException(503, "HTTP/1.1 404 Not Found").
     */
    void handleResponse(KscHttpRequest request, HttpResponse response, boolean stealData) {
        mOrigRequest = request.getRequest();
        mResponse = response;

        int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode >= 300) {
            try {
                // EntityUtils.toString reads the whole body to log it, so the entity's stream is
                // consumed at this point.
                Log.e("ksc", mOrigRequest.getMethod() + " 返回的错误内容：" + EntityUtils.toString(response.getEntity()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            setError(new SybedorException(503, response.getStatusLine().toString()));
            return;
        }
    }

    void setError(Throwable error) {
        mError = error;
    }
    

    public Throwable getError() {
        return mError;
    }
    
    //===== ===== ===== ===== interface block ===== ===== ===== =====
    
    public KscHttpResponse getResponse() {
        // Returns this same object, not a copy.
        return KscHttpResponse.this;
    }

    public HttpResponse getHttpResponse() {
        return mResponse;
    }

    public int getStatusCode() {
        if (mResponse != null) {
            StatusLine line = mResponse.getStatusLine();
            if (line != null) {
                return line.getStatusCode();
            }
        }
        // -1 means there is no response yet or it has no status line.
        return -1;
    }

    /**
     * Returns null when there is no response or no entity. A gzip content encoding is decoded on
     * the fly, and the reported length is then unknown (-1).
     */
    public HttpEntity getEntity() throws IOException {
        HttpEntity entity = mResponse == null ? null : mResponse.getEntity();
        if (entity == null)
            return null;
        
        Header header = entity.getContentEncoding();
        String type = header == null ? null : header.getValue();
        if (type != null) {
            //Gzip 解码
            if (type.contains("gzip")) {
                return new InputStreamEntity(
                        new GZIPInputStream(entity.getContent()),
                        -1);
            }
        }
        return entity;
    }
}
