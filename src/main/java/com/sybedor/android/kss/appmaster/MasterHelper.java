/*
 * Builds the JSON list of per-block hashes that describes a stream before it is uploaded. The
 * stream is cut into KssDef.BLOCKSIZE blocks, and each block gets a stub with its SHA-1 hex under
 * "s", its MD5 hex under "w", its zero-based index under "i" and its byte length under "z".
 * genEncryRequestUploadJson does the same, but it hashes and measures each block after passing it
 * through the given cipher. When available() reports no bytes, both methods fall back to
 * genEmptyUploadJson, which returns one stub with index 0 and no size. These calls consume the
 * stream.
 */
package com.sybedor.android.kss.appmaster;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.utils.Encode;

import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;

public class MasterHelper {
    /**
     * Key names for other code to use; none of the methods here read them.
     */
    public static String BLOCKINFO = "block_infos";
    
    public static String FILEMETA = "file_meta";
    
    public static String COMMITMETA = "commit_meta";
    
    public static String COMMITMETAS = "commit_metas";
       
    public static JSONArray genRequestUploadJson(InputStream file)  throws Exception
    {
        JSONArray arr = null;
        int blockId = 0;
        if(file.available() >0){
            arr = new JSONArray();
            
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
                          
            byte[] bytBuff = new byte[KssDef.BLOCKSIZE];
            boolean notEofData = true;
            // Each pass builds one block, and the loop ends when a read reports end of stream. A
            // pass that read nothing adds no stub, so a stream of exactly two blocks gives two
            // stubs, not three.
            while (notEofData)
            {
                int totalCount = 0;
                do {
                    // Each read goes to the start of the buffer and is hashed at once, so a short
                    // read just continues the same block. The length asked for is the room left in
                    // the block, so a block never exceeds BLOCKSIZE.
                    int byteCount = file.read(bytBuff, 0, Math.min(bytBuff.length, KssDef.BLOCKSIZE - totalCount));
                    if (byteCount < 0) 
                    {
                        notEofData = false;
                        break;
                    }
                    totalCount += byteCount;
                    sha1.update(bytBuff, 0, byteCount);
                    md5.update(bytBuff, 0, byteCount);

                } while (totalCount < KssDef.BLOCKSIZE);

                if (totalCount == 0)
                {
                        break;
                }
                
                JSONObject stub = new JSONObject();
                // digest() also resets both hashers, so the next block's hashes start fresh
                // instead of covering the whole stream so far.
                stub.put("s", Encode.byteArrayToHexString(sha1.digest()));
                stub.put("w", Encode.byteArrayToHexString(md5.digest()));
                stub.put("i",blockId);
                // Only the last block can be shorter than BLOCKSIZE; a stream of two and a half
                // blocks ends with a stub whose "z" is half a block.
                stub.put("z",totalCount);
                arr.add(stub);
                blockId++;
            }
        }else{
            arr = genEmptyUploadJson(file);
        }
        
        return arr;
    }
    
    
    public static JSONArray genEncryRequestUploadJson(Cipher cipher,InputStream file)  throws Exception
    {
        JSONArray arr = null;
        int blockId = 0;
        if(file.available() >0){
            arr = new JSONArray();
            
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
                          
            byte[] bytBuff = new byte[KssDef.BLOCKSIZE];
            boolean notEofData = true;
            // The total size is read from available() once, before any reading, and it decides how
            // many bytes of each block go to the cipher.
            long totalsize = file.available();
            System.out.println("total size:"+totalsize);
            while (notEofData)
            {
                int totalCount = 0;
                // For block n this is BLOCKSIZE except at the tail: with a totalsize of 2.5
                // blocks, block 2 gets half a block.
                int dataLen = (int)Math.min(KssDef.BLOCKSIZE, totalsize-blockId*KssDef.BLOCKSIZE);
                do {
                    // Unlike the plain variant, reads land at offset totalCount, so the buffer
                    // holds the whole block in one piece before it is encrypted.
                    int byteCount = file.read(bytBuff, totalCount, KssDef.BLOCKSIZE - totalCount);
                    if (byteCount < 0) 
                    {
                        notEofData = false;
                        break;
                    }
                    totalCount += byteCount;

                } while (totalCount < KssDef.BLOCKSIZE);

                if (totalCount == 0)
                {
                        break;
                }
                
                // hashes are taken over the encrypted block
                byte[] encdata = cipher.doFinal(bytBuff, 0, dataLen);
                
                JSONObject stub = new JSONObject();
                stub.put("s", Encode.byteArrayToHexString(sha1.digest(encdata)));
                stub.put("w", Encode.byteArrayToHexString(md5.digest(encdata)));
                stub.put("i",blockId);
                // "z" is the ciphertext length, which can be larger than the plain block when the
                // cipher adds padding.
                stub.put("z",encdata.length);
                arr.add(stub);
                blockId++;
            }
        }else{
            arr = genEmptyUploadJson(file);
        }
        
        return arr;
    }
    
    /**
     * The hashes come from Encode's whole-stream helpers over the same stream, and the stub has no
     * "z" field.
     */
    public static JSONArray genEmptyUploadJson(InputStream file)
    {
        JSONArray arr = new JSONArray();
        JSONObject stub = new JSONObject();
        stub.put("s", Encode.SHA1Encode(file));
        stub.put("w", Encode.MD5Encode(file));
        stub.put("i",0);
        arr.add(stub);
        return arr;
    }
}
