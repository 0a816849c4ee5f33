package cn.ixdetor.android.http.client;

import org.apache.http.protocol.HttpContext;

/**
 * Returns true when the redirect succeeded. The context is that of the request being redirected.
 */
public interface URIRedirector {
    /**
     * @return is redirect success.
     */
    boolean redirect(HttpContext context);
}
