/*
 * Uploads a small file as a single block. The inherited diff step refreshes the request state
 * first, then block 0 is sent using the header and URL the server assigned, and commit metadata is
 * added to the upload result. Request setup and the block transfer itself come from
 * HttpClientUpload; this class only chooses the one-block path.
 */
package com.sybedor.android.kss.implement;

import cn.ixdetor.android.http.KscHttpTransmitter;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssUpload;
import com.sybedor.android.kss.appmaster.SybeDorMaster;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

public class HttpClientTinyUpload extends HttpClientUpload{

	public HttpClientTinyUpload(boolean isCrypto, String handshakeURL,
			SybeDorMaster.RequestUploadResultPack reqUpload, Map<String, String> header,
			KscHttpTransmitter kscHttpTransmitter,
			HttpClientProxyHelper proxyHelper) {
		super(isCrypto, handshakeURL, reqUpload, header, kscHttpTransmitter,
				proxyHelper);
	}

	@Override
	public KssDef.KssAPIResult upload(File inputfile, InputStream in) throws SybedorException {
		return _upload(inputfile, in);
	}
	/**
	 * Returns NeedRequest when diff reports that a new upload request is needed. Any state other
	 * than NeedUpload sends nothing and still returns OK. I/O failures, including a malformed URL,
	 * are printed and reported as Error rather than thrown.
	 */
	private KssDef.KssAPIResult _upload(File inputfile, InputStream inputstream) throws SybedorException{
		diff(inputfile);

		if (getRequestUploadResultPack().RequestInfo.getRequestUploadState() == KssUpload.RequestUploadInfo.RequestUploadState.NeedReQequst) {
			return KssDef.KssAPIResult.NeedRequest;
		}

		try {
			KssUpload.RequestUploadInfo reqUploadInfo = getRequestInfo();

			int blockIdx = 0;
			if(reqUploadInfo.getRequestUploadState() == KssUpload.RequestUploadInfo.RequestUploadState.NeedUpload){
				JSONObject headerObject =  reqUploadInfo.getHeader(blockIdx);
				String idxUrl = reqUploadInfo.getBlockMeta(blockIdx);
				
				// Stores block 0's header and URL in the inherited state before _uploadBlock is
				// called.
				setHeader(headerObject);
				setIdxUrl(idxUrl);
				
				Log.i("ksc", "_upload tiny  blockIdx: " + " idxUrl:" + idxUrl);
				Log.i("ksc", "_upload  header:" + headerObject);
				_UploadChunkInfo chunkInfo = new _UploadChunkInfo();
				Log.i("ksc", "before _uploadBlock-----" + inputstream.available());
				KssDef.KssAPIResult rt = _uploadBlock(blockIdx, inputstream);
				// A non-OK block result is returned as it is, and no commit metadata is added.
				if (rt != KssDef.KssAPIResult.OK) {
					return rt;
				}
				getUploadResult().addCommitMeta(chunkInfo.getCommitMeta());
				return KssDef.KssAPIResult.OK;
			}
			return KssDef.KssAPIResult.OK;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return KssDef.KssAPIResult.Error;
		} catch (IOException e) {
			e.printStackTrace();
			return KssDef.KssAPIResult.Error;
		}
	
	}

}
