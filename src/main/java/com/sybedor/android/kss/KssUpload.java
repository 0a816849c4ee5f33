/*
 * Declares the upload contract: upload sends a file through an input stream and reports a
 * KssAPIResult, and diff works on a file. RequestUploadInfo holds the server's answer to an upload
 * request: the file id, version and size, per-index block values, whether each block already
 * exists, and a state saying what the caller must do next. UploadResult declares no members.
 */
package com.sybedor.android.kss;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.client.exception.SybedorException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/** Kss ext. **/
public interface KssUpload {

    KssDef.KssAPIResult upload(File file, InputStream inputStream) throws SybedorException;

    void diff(File file) throws SybedorException;

    public interface RequestUploadInfo {

        /**
         * NeedUpload, FileExisted and NeedReQequst are the values that getRequestUploadState
         * reports.
         */
        public enum RequestUploadState {
            NeedUpload, FileExisted, NeedReQequst
        }

        /** 将Request返回的结果复制到自身 **/
        boolean parseInfo(Map<String, Object> params, String requestJson);

        /**
         * 给下载上传用.
         * 
         * @return JSONObject
         */
        JSONObject getHeader(int i);
        
        long getCurSize();
        
        void setCurSize(long curSize);

        /**
         * SybeDorMaster.uploadCommit passes the server's list of uncommitted blocks here before
         * uploading again.
         */
        void reParse(JSONArray infos);

        long getFileId();

        String getFileMeta();

        long getFileVersion();

        long getFileSize();

        int getBlockCount();

        String getBlockMeta(int i);

        String getBlockW(int i);

        String getBlockS(int i);

        String getBlockM(int i);
        
        boolean getBlockIsExist(int i);

        long getFileExistID();

        RequestUploadState getRequestUploadState();

    }
    
    /**
     * SybeDorMaster.uploadData stores the uploader's getCommitInfo value in a field of this type.
     */
    public interface UploadResult {

    }
}
