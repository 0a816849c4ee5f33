/*
 * Holds the server's answer to a download request. parseRequestDownloadInfo turns the response
 * code into a KssAPIResult and reads the file version and the highest block index. parseInfo fills
 * a map from block index to _BlockInfo with each block's stub, hashes and header. The file size is
 * not parsed; it is whatever setFileSize stored. Neither parse method sets token or xId, which are
 * public fields.
 */
package com.sybedor.android.kss.appmaster;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDownload;
import com.sybedor.client.exception.SybedorException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestDownloadParse implements KssDownload.RequestDownloadInfo{

    /**
     * Keyed by each block's "i" value. Entries build up across parseInfo calls, and a repeated
     * index replaces the earlier entry.
     */
    private Map<Integer, KssDownload.BlockDownloadInfo> m_blockInfos = new HashMap<Integer, KssDownload.BlockDownloadInfo>();
    private String m_secureKey = null;
    private KssDef.KssAPIResult m_Result = KssDef.KssAPIResult.Error;
    private long m_FileSize =0;
    
    public long fileVer;
    public long  xId;
    public int   blockMax; 
    public String token;
    
    @Override
    public KssDef.KssAPIResult getResult() {
        return m_Result;
    }
    
    @Override
    public int getBlockCount()
    {
        // block_max is the highest block index, so a value of 2 means blocks 0, 1 and 2, which is
        // three blocks.
        return blockMax+1;
    }
    
    @Override
    public int getBlockMax()
    {
        return blockMax;
    }

    @Override
    public Map<Integer, KssDownload.BlockDownloadInfo> getBlockInfoMap() {
        return m_blockInfos;
    }
    
    @Override
    public long getFileSize(){
        return m_FileSize;
    }

    public void parseRequestDownloadInfo(JSONObject mapResponseContent) throws SybedorException {
        try{
            int code = mapResponseContent.getIntValue("code");
            switch (code) {
                case 2001:
                {
                    m_Result = KssDef.KssAPIResult.NeedRequest;
                    break;
                }
                case 4004:
                case 4003:
                {
                    m_Result = KssDef.KssAPIResult.FileNotExist;
                    break;
                }
                default:
                    // Any other code that isOK rejects ends in an exception; only accepted codes
                    // go on to read the "data" object.
                    if (!SybedorException.isOK(code))
                    {
                        throw new SybedorException(33,mapResponseContent.toJSONString());
                    }
                    m_Result = KssDef.KssAPIResult.OK;
                    JSONObject data = mapResponseContent.getJSONObject("data");
                    this.fileVer = data.getLongValue("file_version");
                    this.blockMax = data.getIntValue("block_max");
                    break;
            }
        }catch(Exception e){
            // This catch also wraps the exception thrown just above, so callers always see code 33
            // with this message and the original exception as the cause.
            throw new SybedorException(33,"parse download  json error ,maybe reponse msg is wrong，",e);
        }
     }
    
    @Override
    public void parseInfo(JSONObject mapResponseContent) throws SybedorException {
        // Each "bundle" element must be a JSON object; its "i" becomes both the map key and the
        // _BlockInfo index.
        Collection<JSONObject> blockObjs = (Collection<JSONObject>)mapResponseContent.get("bundle");
        Iterator<JSONObject> iterator = blockObjs.iterator();
        while (iterator.hasNext()) {
            JSONObject blockInfoMap = iterator.next();
            int index = blockInfoMap.getIntValue("i");
            _BlockInfo info = new _BlockInfo(index);
            info.parseBlockInfo(blockInfoMap);
            m_blockInfos.put(index, info);
        }
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public long getXid() {
        return this.xId;
    }
    
    @Override
    public long getFileVerson() {
        return this.fileVer;
    }
    
    @Override
    public void setFileSize(long fileSize){
        this.m_FileSize = fileSize;
    }
}
