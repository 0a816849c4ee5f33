/*
 * Turns the server's JSON reply to an upload request into a SybeDorMaster.RequestUploadResultPack.
 * Error codes are mapped onto KssAPIResult states. A success builds a RequestUploadParse sized for
 * the file and fills in the transfer id and version, which tiny uploads read from different keys.
 */
package com.sybedor.android.kss.appmaster;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.client.exception.SybedorException;

class _KuiapanAPIXmlParse {
    
    public static SybeDorMaster.RequestUploadResultPack parseRequestUploadInfoJson(boolean isTiny,String sha1,String md5,long length,JSONObject result) throws SybedorException {
        SybeDorMaster.RequestUploadResultPack requestUploadResultPack=new SybeDorMaster.RequestUploadResultPack();
              
        int code  =  result.getIntValue("code");
        JSONObject data = result.getJSONObject("data");
        RequestUploadParse requestUploadInfo = new RequestUploadParse();
        
        // Error codes only set a state; 4010 also attaches the existing file's id, and 4005 is
        // reported as OK without any request info.
        if(!SybedorException.isOK(code)){
          //parse error code
          switch (code) {
              case 1005:
                  requestUploadResultPack.State=KssDef.KssAPIResult.WriteNotPermited;
                  break;
              case 2001:
                  requestUploadResultPack.State=KssDef.KssAPIResult.NeedRequest;
                  break;
              case 4002:
                  requestUploadResultPack.State=KssDef.KssAPIResult.FileNameInvalid;
                  break;
              case 4005:
                  requestUploadResultPack.State=KssDef.KssAPIResult.OK;
                  break;
              case 4058:
                  requestUploadResultPack.State=KssDef.KssAPIResult.FileBeenlocked;
                  break;
              case 4001:
                  requestUploadResultPack.State=KssDef.KssAPIResult.SpaceOver;
                  break;
              case 4010:
                  requestUploadResultPack.State=KssDef.KssAPIResult.FileExist;
                  // Tiny uploads report the id under "upload_xid", and all others under "xid".
                  requestUploadInfo.setFileExistID(isTiny?data.getLongValue("upload_xid"):data.getLongValue("xid"));
                  requestUploadResultPack.RequestInfo = requestUploadInfo;
                  break;
              default:
                  requestUploadResultPack.State=KssDef.KssAPIResult.Error;
                  break;
          }
      }else{
            requestUploadInfo.setFileSize(length);
            // The blocks the file is cut into, rounded up. A length of 2.5 blocks gives 3, an
            // exact multiple such as 2 blocks gives 2, and length 0 gives 1.
            requestUploadInfo.setBlockCount((int)((length-1)/KssDef.BLOCKSIZE+1));
            // When data holds "upload_created", the id and version come from that object and no
            // block info is parsed. Otherwise they come from upload_xid and upload_version, and
            // the single block's stub is read from data's bundle.
            if(isTiny && data.containsKey("upload_xid")){
                if(data.containsKey("upload_created")){
                    JSONObject uploadCreated = data.getJSONObject("upload_created");
                    long xid = uploadCreated.getLongValue("xid");
                    requestUploadResultPack.xid = xid;
                    requestUploadInfo.setFileId(xid);
                    requestUploadInfo.setFileVer(uploadCreated.getLong("file_version"));
                    requestUploadResultPack.State=KssDef.KssAPIResult.OK;
                }else{
                    long xid = data.getLongValue("upload_xid");
                    requestUploadResultPack.xid = xid;
                    requestUploadInfo.setFileId(xid);
                    requestUploadInfo.setFileVer(data.getLong("upload_version"));
                    // setBlockCount ran above, so the arrays that parseTinyInfo fills already
                    // exist; an empty bundle gives the BlockUploaded state.
                    if(!requestUploadInfo.parseTinyInfo(sha1,md5,data)){
                        requestUploadResultPack.State=KssDef.KssAPIResult.BlockUploaded;
                    }
                }
            }else{
                // Non-tiny uploads, and tiny ones without "upload_xid", take the id and version
                // from "xid" and "file_version" and parse no blocks here.
                long xid = data.getLongValue("xid");
                requestUploadResultPack.xid = xid;
                requestUploadInfo.setFileId(xid);
                requestUploadInfo.setFileVer(data.getLong("file_version"));
            }
            requestUploadResultPack.RequestInfo = requestUploadInfo;
        }
        return requestUploadResultPack;
    }
}
