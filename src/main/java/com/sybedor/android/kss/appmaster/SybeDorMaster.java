/*
 * Drives uploads and download preparation against a JSON-over-HTTP API, and each request body is
 * built as a UTF-8 JSON POST by _genSybedorAPIPost. An upload runs in order: requestUpload posts
 * the file's name, SHA-1, size, token and parent id and parses the reply. uploadData then sends
 * the blocks in rounds through HttpClientUpload or HttpClientTinyUpload. uploadCommit asks the
 * server to commit, and while the server lists uncommitted blocks it re-parses them, uploads again
 * and commits again. requestDownload posts an id and version and returns parsed download info. Two
 * static maps keyed by absolute file path are shared by these calls: a SHA-1 cache, and a JSON map
 * whose entry uploadCommit clears when nothing is left to commit.
 */
package com.sybedor.android.kss.appmaster;

import android.text.TextUtils;

import cn.ixdetor.android.http.KscHttpRequest;
import cn.ixdetor.android.http.KscHttpResponse;
import cn.ixdetor.android.http.KscHttpTransmitter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDownload;
import com.sybedor.android.kss.KssUpload;
import com.sybedor.android.kss.implement.HttpClientTinyUpload;
import com.sybedor.android.kss.implement.HttpClientUpload;
import com.sybedor.android.kss.utils.Encode;
import com.sybedor.android.kss.utils.KssUtility;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class SybeDorMaster {

    /**
     * Returned by requestUpload from _KuiapanAPIXmlParse.parseRequestUploadInfoJson; uploadData
     * reads RequestInfo for the block count, and uploadCommit reads it for the commit fields.
     */
    public static class RequestUploadResultPack {
        public long xid;
        public String Stub = null;
        public KssDef.KssAPIResult State = null;
        public KssUpload.RequestUploadInfo RequestInfo = null;
    }

    /**
     * KssResult starts as Error, so a pack whose upload never ran still reports failure.
     */
    public static class UploadResultPack {
        public KssDef.KssAPIResult KssResult = KssDef.KssAPIResult.Error;
        public KssUpload.UploadResult UploadInfo = null;
    }

    /**
     * Every failure is logged and leaves as a SybedorException. Interrupts and plain exceptions
     * get code 28, while connect timeouts and other throwables get 503. A non-OK code in the
     * response body is only logged, and the parsed result is still returned.
     */
    public static RequestUploadResultPack requestUpload(Map<String, String> heads, String createUrl,
            KscHttpTransmitter httpTransmitter, File localFile,
            JSONArray tinyBlockInfo) throws SybedorException {

        // Stays null only if an exception is thrown, and every catch below rethrows, so a normal
        // return always carries the parsed result.
        RequestUploadResultPack result = null;
        try {
            // A missing or non-numeric parentId header makes Long.parseLong throw
            // NumberFormatException, which the Exception catch turns into code 28.
            Map<String, Object> createParams = genCreateParams(localFile,
                    Long.parseLong(heads.get("parentId")), heads.get("X-Auth-Token"));
            final JSONObject jb = new JSONObject(createParams);
            // A non-null tinyBlockInfo selects the tiny path: the block list is added to the body
            // and hashes are handed to the parser.
            if (tinyBlockInfo != null) {
                jb.put("blockInfo", tinyBlockInfo);
            }
            String params = jb.toJSONString();
            Log.i("ksc", "params:" + maskToken(params, heads.get("X-Auth-Token")));
            final KscHttpRequest kscHttpRequest = _genSybedorAPIPost(heads, createUrl,
                    params);
            final KscHttpResponse kscResponse = httpTransmitter.execute(kscHttpRequest, 0);
            // A transport error stored on the response is thrown here, so it goes through the
            // catch chain below rather than being read as a body.
            if (kscResponse.getError() != null) {
                throw kscResponse.getError();
            }
            final String responseText = EntityUtils
                    .toString(kscResponse.getResponse().getEntity());
            Log.i("ksc", "file/upload/create 返回数据：" + responseText);
            final JSONObject responseJson = JSONObject.parseObject(responseText);
            if (tinyBlockInfo != null) {
                // The SHA-1 is reused from createParams, which came from the cache, while the MD5
                // is computed here by reading the whole file.
                final String sha1 = (String) createParams.get("sha1");
                final String md5 = Encode.MD5Encode(localFile);
                result = _KuiapanAPIXmlParse.parseRequestUploadInfoJson(true, sha1, md5,
                        localFile.length(), responseJson);
            } else {
                result = _KuiapanAPIXmlParse.parseRequestUploadInfoJson(false, null,
                        null, localFile.length(), responseJson);
            }
            if (!SybedorException.isOK(responseJson.getIntValue("code"))) {
                writeRequestErrorLog("requestUpload", heads, responseText, null);
            }
        } catch (final SybedorException e) {
            // This catch must stay ahead of the Exception catch so a SybedorException keeps its
            // own code instead of being turned into 28.
            writeRequestErrorLog("requestUpload", heads, createUrl, e);
            throw e;
        } catch (final InterruptedException e) {
            writeRequestErrorLog("requestUpload", heads, createUrl, e);
            throw new SybedorException(28,
                    "InterruptedException", e);
        } catch (final ConnectTimeoutException e) {
            writeRequestErrorLog("requestUpload", heads, createUrl, e);
            throw new SybedorException(503,
                    "ConnectTimeoutException", e);
        } catch (final Exception e) {
            writeRequestErrorLog("requestUpload", heads, createUrl, e);
            throw new SybedorException(28, "", e);
        } catch (final Throwable e) {
            // Reached only by non-Exception throwables such as Errors, which are reported as 503.
            writeRequestErrorLog("requestUpload", heads, createUrl, e);
            throw new SybedorException(503,
                    "ConnectTimeoutException", e);
        }

        return result;
    }

    /**
     * Callers sometimes pass response text or a block list in the apiUrl slot, so the last line
     * logs whatever text was given.
     */
    public static void writeRequestErrorLog(String funcName, Map<String, String> header,
            String apiUrl, Throwable e) {
        Log.e(funcName, "error!" + e);
        // only header names are logged, the values carry credentials
        Log.e(funcName, "header : " + (header == null ? null : header.keySet()));
        Log.e(funcName, "serverURL : " + apiUrl);
    }

    public static UploadResultPack uploadData(boolean tinyFopUpload, boolean isCrypto,
            Map<String, String> heads, KscHttpTransmitter httpTransmitter, File localFile,
            RequestUploadResultPack requestUpload, KssDef.OnUpDownload callBack,
            String handshakeUrl, String diffUrl, String uploadUrl,
            String confirmUrl) {
        final UploadResultPack result = new UploadResultPack();
        HttpClientUpload upload = null;
        // blocks are sent in groups of 16
        int count = (requestUpload.RequestInfo.getBlockCount() % 16) > 0 ?
                (requestUpload.RequestInfo.getBlockCount() / 16 + 1)
                : requestUpload.RequestInfo.getBlockCount() / 16;
        // With 33 blocks, 33 % 16 = 1, so count = 2 + 1 = 3; with 32 blocks it is exactly 2; with
        // 0 blocks it is 0 and is raised to 1 here, so at least one round runs.
        count = count == 0 ? 1 : count;
        // Both uploader types take the same constructor arguments; only tinyFopUpload decides
        // which class is built.
        if (tinyFopUpload) {
            upload = new HttpClientTinyUpload(isCrypto, handshakeUrl, requestUpload,
                    heads, httpTransmitter, null);
        } else {
            upload = new HttpClientUpload(isCrypto, handshakeUrl, requestUpload,
                    heads, httpTransmitter, null);
        }
        InputStream is = null;
        try {
            is = new FileInputStream(localFile);
            for (int i = 0; i < count; i++) {
                // Each round is initialised with its group index i and a fixed network state of
                // MN3G, and the same open stream is passed to every round.
                upload.init(i, callBack, KssDef.NetState.MN3G,
                        uploadUrl,
                        diffUrl, confirmUrl);
                result.KssResult = upload.upload(localFile, is);
                // The first non-OK round stops the loop, so UploadInfo keeps the commit info of
                // the last round that succeeded.
                if (result.KssResult != KssDef.KssAPIResult.OK) {
                    break;
                }
                result.UploadInfo = upload.getCommitInfo();
            }
            // terminal runs after the loop, including after a break, but not when an exception
            // leaves the try.
            upload.terminal();
        } catch (final SybedorException e) {
            writeRequestErrorLog("uoloadData", heads, uploadUrl, e);
            // Code 4035 maps to FileCreateExpired, the same mapping uploadCommit applies to a
            // response code of 4035.
            if (e.getErrorCode() == 4035) {
                result.KssResult = KssDef.KssAPIResult.FileCreateExpired;
            } else {
                result.KssResult = KssDef.KssAPIResult.Error;
            }
        } catch (final Exception e) {
            writeRequestErrorLog("uoloadData", heads, uploadUrl, e);
            e.printStackTrace();
            result.KssResult = KssDef.KssAPIResult.Error;
        } finally {
            KssUtility.closeInputStream(is);
        }
        return result;
    }

    /**
     * commitUrl receives the commit requests. confirmUrl is passed on to uploadData as its block
     * confirm URL.
     */
    public static KssDef.KssAPIResult uploadCommit(boolean tinyFopUpload, boolean isCrypto,
            String commitUrl, Map<String, String> heads,
            KscHttpTransmitter httpTransmitter, String token, File localFile,
            RequestUploadResultPack requestUpload, KssDef.OnUpDownload callBack,
            String handshakeUrl, String diffUrl, String uploadUrl,
            String confirmUrl) {
        // Stays Error unless the server answers code 0 and the commit, or its retry, succeeds.
        KssDef.KssAPIResult result = KssDef.KssAPIResult.Error;
        try {
            // The tiny body identifies the content by block 0's stub, weak and strong values,
            // while the regular body sends the whole file's SHA-1.
            final String params = tinyFopUpload ? _genCommitUploadTinyBodyJson(
                    token, localFile, requestUpload.RequestInfo)
                    : _genCommitUploadBodyJson(token,
                            localFile, requestUpload.RequestInfo);
            Log.i("ksc", maskToken(params, token));
            final KscHttpRequest kscHttpRequest = _genSybedorAPIPost(heads,
                    commitUrl, params);
            final KscHttpResponse kscResponse = httpTransmitter.execute(kscHttpRequest, 0);
            // Any exception while reading or parsing the response falls to the outer catch and
            // yields Error.
            final String responseText = EntityUtils
                    .toString(kscResponse.getResponse().getEntity());
            Log.i("ksc", "返回：" + responseText);

            final JSONObject returnJson = JSONObject.parseObject(responseText);
            final int code = returnJson.getIntValue("code");
            if (code == 0) {
                // A tiny reply nests the uncommitted list under data.not_committed, while a
                // regular reply uses the data array itself.
                final JSONArray apiDatas = tinyFopUpload ? returnJson.getJSONObject("data")
                        .getJSONArray("not_committed") : returnJson.getJSONArray("data");
                // A missing or empty list means every block is committed, so this path's cache
                // entries are dropped and a later upload of the same path hashes the file again.
                if (apiDatas == null || apiDatas.isEmpty()) {
                    ALL_UPLOAD_JSON.remove(localFile.getAbsolutePath());
                    ALL_UPLOAD_SHA1.remove(localFile.getAbsolutePath());
                    result = KssDef.KssAPIResult.OK;
                } else {
                    InputStream is = null;
                    UploadResultPack uploadResultPack = new UploadResultPack();
                    try {
                        is = new BufferedInputStream(new FileInputStream(localFile));
                        // reParse must run before uploadData so that the next rounds cover only
                        // the blocks the server listed as uncommitted.
                        requestUpload.RequestInfo.reParse(apiDatas);
                        uploadResultPack = uploadData(tinyFopUpload, isCrypto,
                                heads, httpTransmitter, localFile, requestUpload,
                                callBack, handshakeUrl,
                                diffUrl, uploadUrl, confirmUrl);
                        if (uploadResultPack.KssResult == KssDef.KssAPIResult.OK) {
                            // Commits again after the re-upload; each nested call ends with an
                            // empty list, a failure, or one more round of upload and commit.
                            uploadResultPack.KssResult = uploadCommit(tinyFopUpload, isCrypto, commitUrl,
                                    heads,
                                    httpTransmitter, token, localFile, requestUpload,
                                    callBack,
                                    handshakeUrl, diffUrl, uploadUrl,
                                    confirmUrl);
                        }
                    } catch (final Exception e) {
                        writeRequestErrorLog("uploadCommit", heads, commitUrl, e);
                        // The uncommitted block list is logged in the URL slot so the failing
                        // round can be identified.
                        writeRequestErrorLog("uploadCommit", heads, apiDatas.toString(), e);
                        e.printStackTrace();
                        uploadResultPack.KssResult = KssDef.KssAPIResult.Error;
                    } finally {
                        KssUtility.closeInputStream(is);
                    }
                    result = uploadResultPack.KssResult;
                }
            } else if (code == 4035) {
                // 4035 is the one non-zero code with its own result; every other code is a plain
                // Error.
                result = KssDef.KssAPIResult.FileCreateExpired;
            } else {
                result = KssDef.KssAPIResult.Error;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            result = KssDef.KssAPIResult.Error;
        }
        return result;
    }

    /**
     * A SybedorException, including a transport error wrapped just below, is rethrown as 503
     * without its cause. Any other exception returns null, so callers must check for null.
     */
    public static KssDownload.RequestDownloadInfo requestDownload(String prepareUrl,
            Map<String, String> heads, KscHttpTransmitter httpTransmitter,
            String token, long xid_or_friendKey, long version) throws Exception {
        // Declared before the try so the catch blocks can log whatever was built or received
        // before the failure.
        String params = null;
        String responseText = null;
        RequestDownloadParse downloadInfo = null;
        try {
            params = _genRequestDownloadBodyJson(token,
                    xid_or_friendKey, version);
            Log.e("ksc", " requestDownload prepare params:" + maskToken(params, token));
            final KscHttpRequest kscHttpRequest = _genSybedorAPIPost(heads, prepareUrl,
                    params);
            final KscHttpResponse kscResponse = httpTransmitter.execute(kscHttpRequest, 0);
            // Wrapped as 503 here and then caught by the SybedorException catch below, which
            // throws a fresh 503.
            if (kscResponse.getError() != null) {
                throw new SybedorException(503,
                        "ConnectTimeoutException", kscResponse.getError());
            }
            responseText = EntityUtils.toString(kscResponse.getResponse().getEntity());
            Log.i("ksc", "返回结果：" + responseText);
            // token and xId are set only after parsing succeeds, so a parse failure leaves the
            // method before they are assigned.
            downloadInfo = new RequestDownloadParse();
            downloadInfo.parseRequestDownloadInfo(JSONObject.parseObject(responseText));
            downloadInfo.token = token;
            downloadInfo.xId = xid_or_friendKey;
        } catch (final SybedorException e) {
            Log.e("ksc", " requestDownload prepare params:" + maskToken(params, token));
            Log.e("ksc", "返回结果：" + responseText);
            writeRequestErrorLog("requestDownload", heads, prepareUrl, e);
            throw new SybedorException(503,
                    "ConnectTimeoutException");
        } catch (final Exception e) {
            Log.e("ksc", " requestDownload prepare params:" + maskToken(params, token));
            Log.e("ksc", "返回结果：" + responseText);
            writeRequestErrorLog("requestDownload", heads, prepareUrl, e);
            e.printStackTrace();
            // Returning null instead of throwing is how non-SybedorException failures reach the
            // caller.
            downloadInfo = null;
        }
        return downloadInfo;
    }

    /**
     * Keyed by absolute file path; uploadCommit removes a file's entry once the server reports
     * nothing left to commit.
     */
    public static ConcurrentHashMap<String, JSONArray> ALL_UPLOAD_JSON = new ConcurrentHashMap<String, JSONArray>(
            4);
    /**
     * Filled by getSha1 and keyed by absolute path, so a file is hashed once per upload until
     * uploadCommit removes its entry.
     */
    public static ConcurrentHashMap<String, String> ALL_UPLOAD_SHA1 = new ConcurrentHashMap<String, String>(
            4);

    /**
     * The xid parameter receives requestUpload's parentId header; a null or missing file fails
     * with code 4003 before any hashing.
     */
    public static Map<String, Object> genCreateParams(File localFile, long xid,
            String token) throws SybedorException,
            UnsupportedEncodingException {
        if (localFile == null || !localFile.exists()) {
            throw new SybedorException(4003, "file not exsit.");
        }
        final String sha1 = getSha1(localFile);
        final Map<String, Object> all = new HashMap<String, Object>();
        all.put("name", localFile.getName());
        all.put("sha1", sha1);
        all.put("token", token);
        all.put("xid", xid);
        all.put("size", localFile.length());
        return all;
    }

    /**
     * A non-empty cached value is reused; otherwise the file is hashed. The result is always
     * written back to the cache, even on a hit.
     */
    public static String getSha1(File localFile) {
        String sha1 = ALL_UPLOAD_SHA1.get(localFile.getAbsolutePath());
        if (TextUtils.isEmpty(sha1)) {
            sha1 = Encode.SHA1Encode(localFile);
        }
        // ConcurrentHashMap rejects null values, so a null hash from Encode.SHA1Encode would make
        // this put throw NullPointerException.
        ALL_UPLOAD_SHA1.put(localFile.getAbsolutePath(), sha1);
        return sha1;
    }

    private static String _genCommitUploadTinyBodyJson(String token, File localFile,
            KssUpload.RequestUploadInfo info) throws Exception {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("stub", info.getBlockMeta(0));
        params.put("weak", info.getBlockW(0));
        params.put("strong", info.getBlockS(0));
        // blockMax is the last block index, for example 3 blocks give 2; a block count of 0 would
        // give -1.
        params.put("blockMax", info.getBlockCount() - 1);
        params.put("fileVer", info.getFileVersion());
        params.put("xid", info.getFileId());
        return JSONObject.toJSONString(params);
    }

    private static String _genCommitUploadBodyJson(String token, File localFile,
            KssUpload.RequestUploadInfo info) throws Exception {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        // Uses the cached SHA-1, which is the same value requestUpload sent.
        params.put("sha1", getSha1(localFile));
        params.put("blockMax", info.getBlockCount() - 1);
        params.put("fileVer", info.getFileVersion());
        params.put("xid", info.getFileId());
        return JSONObject.toJSONString(params);
    }

    private static String _genRequestDownloadBodyJson(String token,
            long xid_or_friendKey, long version) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("xid", xid_or_friendKey);
        // A version of 0 leaves fileVer out of the body entirely.
        if (version != 0) {
            params.put("fileVer", version);
        }
        params.put("token", token);
        return JSONObject.toJSONString(params);
    }

    public static KscHttpRequest _genSybedorAPIPost(Map<String, String> heads, String url, String params)
            throws Exception {
        final KscHttpRequest httpRequest = new KscHttpRequest(KscHttpRequest.HttpMethod.POST, url);
        final StringEntity postEntity = new StringEntity(params, "UTF-8");
        httpRequest.setPostEntity(postEntity);

        final HttpUriRequest request = httpRequest.getRequest();
        // addHeader appends rather than replaces, so each entry is added next to any header the
        // request already carries; a null map throws NullPointerException.
        for (final Map.Entry<String, String> entry : heads.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        return httpRequest;
    }

    /** Hides the token in text that is written to the log. */
    private static String maskToken(String text, String token) {
        // The empty-token check matters because String.replace with an empty target inserts the
        // replacement between every character.
        if (text == null || token == null || token.isEmpty()) {
            return text;
        }
        return text.replace(token, "***");
    }
}
