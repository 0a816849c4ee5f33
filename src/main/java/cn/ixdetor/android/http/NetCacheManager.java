package cn.ixdetor.android.http;

/**
 * The response cache of a KscHttpResponse. Transfers are never cached, so KscHttpTransmitter
 * hands its responses none.
 */
public class NetCacheManager {
}
