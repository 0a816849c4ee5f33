/*
 * Describes one downloadable block parsed from a "bundle" entry. parseBlockInfo copies the stub
 * "t", the SHA-1 "s", the MD5 "w" and the header object "m", and the getters pass them to download
 * code through KssDownload.BlockDownloadInfo. The index is fixed when the object is constructed.
 */
package com.sybedor.android.kss.appmaster;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDownload;
import com.sybedor.client.exception.SybedorException;

class _BlockInfo  implements KssDownload.BlockDownloadInfo{
    
    private int m_blockIndex = -1;
    private int m_blockSize = 0;
    private String m_fullURL = null;
    private String m_blockSHA1 = null;
    public String stub;
    private String md5 = null;
    private JSONObject header = null;
    
    public _BlockInfo(int index)
    {
        m_blockIndex = index;
    }

    @Override
    public int getBlockIndex()
    {
        return m_blockIndex;
    }

    @Override
    public String getSHA1()
    {
        return m_blockSHA1;
    }
    
    @Override
    public JSONObject getHeader(){
        return this.header;
    }
    
    /**
     * Returns false only for a null map. A missing key leaves its field null, and any other
     * failure is rethrown as a SybedorException with code 33.
     */
    public boolean parseBlockInfo(JSONObject blockInfoMap) throws SybedorException
    {
       boolean result = false;
       if(blockInfoMap == null){
         return result;
       }
       try{
           stub = blockInfoMap.getString("t");
           m_blockSHA1 = blockInfoMap.getString("s");  
           md5= blockInfoMap.getString("w");  
           header = blockInfoMap.getJSONObject("m");
           result = true;
       }catch(Exception e){
           throw new SybedorException(33,"parse download block json error ,maybe reponse msg is wrong，",e);
       }
        return result;
    }

    @Override
    public String getBlockStub() {
        return stub;
    }
    
    @Override
    public String toString(){
        return "[idx:"+m_blockIndex+" ; md5:"+md5+"; stub:"+stub+"; header:"+header+"]";
    }

}
