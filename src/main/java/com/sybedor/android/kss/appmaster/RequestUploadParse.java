/*
 * Holds what the server returned for an upload request, block by block. setBlockCount must run
 * first, because it allocates the per-block arrays and the header map that parseInfo,
 * parseTinyInfo and reParse write into. parseInfo sets the upload state from the response code
 * and, when an upload is needed, joins the server's per-block stubs and headers with the locally
 * computed block hashes; parseTinyInfo does the same for a single-block upload. reParse then
 * clears the stubs of finished blocks, and getBlockIsExist treats a null stub slot as a finished
 * block. File id, version, size and current size are plain values that callers set and read.
 */
package com.sybedor.android.kss.appmaster;

import android.util.SparseArray;

import cn.sybedor.android.log.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssUpload;
import com.sybedor.client.exception.SybedorException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequestUploadParse implements KssUpload.RequestUploadInfo{

    /**
     * Starts as NeedUpload and is overwritten by parseInfo; parseTinyInfo leaves it unchanged.
     */
    private KssUpload.RequestUploadInfo.RequestUploadState m_uploadState = KssUpload.RequestUploadInfo.RequestUploadState.NeedUpload;   
    private long m_fileStoreID = 0;
    private int[] m_blockId = null;
    private String[] m_nodeIPs = null;
    private String m_protocolsStr = null;
    private byte[] m_secureKey = null;
    private String m_fileMeta = null;
    /**
     * Per-block arrays indexed by block number, each of length blockCount: m_blockT holds the
     * server stub for each block, m_blockS its SHA-1 and m_blockM its MD5 hex.
     */
    private String[] m_blockT = null;
    private String[] m_blockW = null;
    private String[] m_blockS = null;
    private String[] m_blockM = null;
    private long m_dataSize = 0;
    
    private int blockCount;
    private long cursize;
    private long fileVer;
    private long fileId;
    
    /**
     * Maps each block index to the "m" header object the server sent for that block.
     */
    private HashMap<Integer,JSONObject> blockHeaders; 
    
    @Override
    public KssUpload.RequestUploadInfo.RequestUploadState getRequestUploadState()
    {
        return m_uploadState;
    }

    @Override
    public long getFileExistID() {
        return m_fileStoreID;
    }
    
    public void setFileExistID(long id)
    {
        m_fileStoreID = id;
    }

    @Override
    public String getFileMeta() {
        return m_fileMeta;
    }
    
    @Override
    public int getBlockCount() {
        return blockCount;
    }

    @Override
    public String getBlockMeta(int index) {
        if(this.m_blockT != null && index >=0 && index < m_blockT.length){
            return this.m_blockT[index];
        }
        return null;
    }

    @Override
    public boolean getBlockIsExist(int index) {
        // True when the block has no stub, either because the server listed none for it or because
        // reParse cleared it. An index outside 0..blockCount-1 throws.
        return Arrays.asList(this.m_blockT).get(index) == null;
    }

    @Override
    public long getFileSize() {
        return m_dataSize;
    }
    
    public void setFileId(long id) {
        this.fileId = id;
    }
    
    public void setFileVer(long ver) {
        this.fileVer = ver;
    }
    
    @Override
    public boolean parseInfo(Map<String, Object> kssContentMap,String json) {
      // The code is unboxed straight from the map, so the "code" entry must be present and be an
      // Integer.
      int code = (Integer)kssContentMap.get("code");
      
     if(SybedorException.isExist(code)){
         // the same file already exists on the server
         this.m_uploadState = KssUpload.RequestUploadInfo.RequestUploadState.FileExisted;
         return true;
     } 
     else if(code == 4004){
         // the upload has to be requested again
         this.m_uploadState = KssUpload.RequestUploadInfo.RequestUploadState.NeedReQequst;
         return false;
     }
     else{
         this.m_uploadState = KssUpload.RequestUploadInfo.RequestUploadState.NeedUpload;
         @SuppressWarnings("unchecked")
         Map<String, Object> data = (Map<String, Object>)kssContentMap.get("data");  
         // The "blockInfo" array comes from the separate json text and uses the same i, s and w
         // keys as the stubs MasterHelper builds; the server's side comes from "bundle" in the
         // response map.
         JSONArray blockInfoArray = JSONObject.parseObject(json).getJSONArray("blockInfo");
         @SuppressWarnings("unchecked")
         List<Map<String,Object>> blockInfosCollection = (List<Map<String,Object>>)data.get("bundle");
         // Sorts in ascending order of "i", so each element's "i" must be an Integer.
         if(blockInfosCollection != null) Collections.sort(blockInfosCollection, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                    int i1 = (Integer)lhs.get("i");
                    int i2 = (Integer)rhs.get("i");
                    return i1-i2;
                }});
         SparseArray<Object> blockStubs = null;
         if(blockInfosCollection != null){
             Log.i("ksc", "blockInfosCollection.size() " + JSONObject.toJSONString( blockInfosCollection));
             blockStubs = new SparseArray<Object>(blockInfosCollection.size());
             Iterator<Map<String,Object>> iterator =  blockInfosCollection.iterator();
             while(iterator.hasNext()){
                 Map<String,Object> blockMap = iterator.next();    
                 // Both stores are keyed by block index, so a block listed twice keeps its last
                 // stub and header.
                 blockStubs.put((Integer)blockMap.get("i"), blockMap.get("t"));
                 this.blockHeaders.put((Integer)blockMap.get("i"), (JSONObject)blockMap.get("m"));
             }
         }
         
         if(blockInfoArray != null && !blockInfoArray.isEmpty()){
             int len = blockInfoArray.size();
             for(int i=0;i<len;i++){
                 JSONObject blockObject = (JSONObject)blockInfoArray.get(i);
                 int index = blockObject.getIntValue("i");
                 // index is used as given and must lie in 0..blockCount-1.
                 m_blockId[index] = index;
                 m_blockM[index] = blockObject.getString("w");
                 m_blockS[index] = blockObject.getString("s");
                 if(blockStubs != null){
                     // A local block the server did not list gets a null stub. For example, if the
                     // server lists blocks 0 and 2 out of 0..2, m_blockT[1] stays null and
                     // getBlockIsExist(1) returns true.
                     m_blockT[index] = (String)blockStubs.get(m_blockId[index]);
                 }
             }         
         }
     }
     return true;
    }
    
    /**
     * Only the first "bundle" entry is used, and it always goes into slot 0. Its own "i" is kept
     * in m_blockId[0] and is used as the header key. The given w and s are stored as the block's
     * MD5 and SHA-1. An empty or missing bundle returns false and changes nothing.
     */
    public boolean parseTinyInfo(String s,String w,JSONObject json) {
        JSONArray blockInfosCollection = json.getJSONArray("bundle");
        if(blockInfosCollection != null && !blockInfosCollection.isEmpty()){
            Log.i("ksc", "blockInfosCollection.size() " + JSONObject.toJSONString( blockInfosCollection));
            JSONObject blockMap = blockInfosCollection.getJSONObject(0);  
            Integer index = (Integer)blockMap.get("i");
            this.blockHeaders.put(index, (JSONObject)blockMap.get("m"));
            m_blockId[0] = index;
            m_blockM[0] = w;
            m_blockS[0] = s;
            m_blockT[0] = blockMap.getString("t"); 
        }else{//empty block
            return false;
        }
       return true;
    }

    public void setBlockCount(int blockCount)
    {
        this.blockCount = blockCount;
        // Replaces any earlier arrays, so stubs and hashes parsed before this call are lost.
        m_blockT = new String[blockCount];
        m_blockS = new String[blockCount];
        m_blockM = new String[blockCount];
        m_blockId = new int[blockCount];
        this.blockHeaders = new HashMap<Integer, JSONObject>(blockCount);
    }
    
    @Override
    public void setCurSize(long size){
        this.cursize = size;
    }
    
    @Override
    public long getCurSize(){
        return this.cursize;
    }
    
    @Override
    public void reParse(JSONArray completeBlockIndex) {
        if(completeBlockIndex != null){
            int len = completeBlockIndex.size();
            for(int i=0;i<len;i++){
                int idx = completeBlockIndex.getIntValue(i);
                // Clearing the stub marks block idx as done for getBlockIsExist and makes
                // getBlockMeta return null; idx must lie within the arrays.
                m_blockT[idx] = null;
            }
        }
    }
    
    public void setFileSize(long fileSize){
        this.m_dataSize = fileSize;
    }

    @Override
    public long getFileVersion() {
        return fileVer;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    @Override
    public String getBlockS(int idx) {
        if(this.m_blockS != null && idx >= 0 && idx < this.m_blockS.length){
            return this.m_blockS[idx];
        }
        return null;
    }

    @Override
    public String getBlockW(int idx) {
        if(this.m_blockW != null && idx >= 0 && idx < this.m_blockW.length){
            return this.m_blockW[idx];
        }
        return null;
    }
    
    @Override
    public String getBlockM(int idx) {
        if(this.m_blockM != null && idx >= 0 && idx < this.m_blockM.length){
            return this.m_blockM[idx];
        }
        return null;
    }

    @Override
    public JSONObject getHeader(int idx) {
        // Returns null when the server sent no header for idx.
        return this.blockHeaders.get(idx);
    }
}
