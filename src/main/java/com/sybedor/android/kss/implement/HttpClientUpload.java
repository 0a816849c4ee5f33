/*
 * Uploads one group of up to 16 blocks of a local file over HTTP, optionally encrypting each block
 * before sending it. The constructor reads userXid and domainId from the common header and, in
 * crypto mode, runs a handshake that turns a server key into an encrypting cipher. init must run
 * before upload so the group index and URLs are set. upload first posts a diff describing the
 * group's blocks, which updates the shared RequestUploadInfo with the blocks the server already
 * has. It then sends each missing block as PUT chunks, each followed by a confirm POST, and
 * terminal drops the held references.
 */
package com.sybedor.android.kss.implement;

import cn.ixdetor.android.http.KscHttpRequest;
import cn.ixdetor.android.http.KscHttpResponse;
import cn.ixdetor.android.http.KscHttpTransmitter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDef.KssAPIResult;
import com.sybedor.android.kss.KssDef.OnUpDownload;
import com.sybedor.android.kss.KssUpload;
import com.sybedor.android.kss.KssUpload.RequestUploadInfo.RequestUploadState;
import com.sybedor.android.kss.appmaster.SybeDorMaster;
import com.sybedor.android.kss.appmaster.SybeDorMaster.RequestUploadResultPack;
import com.sybedor.android.kss.appmaster.MasterHelper;
import com.sybedor.android.kss.utils.AESUtils;
import com.sybedor.android.kss.utils.KssUtility;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpClientUpload implements KssUpload {
	private static final int LOOPCOUNT = 65536
			/ KssDef.CHUNKSIZE_MIN;
	private int CHUNKSIZE = KssDef.CHUNKSIZE_MIN;
	KscHttpTransmitter mTransmitter = null;
	private HttpClientProxyHelper m_proxyHelper = null;
	private JSONObject header = null;
	private String idxUrl;
	private String url = null;
	private String confirmURL = null;
	private String diffURL = null;
	private RequestUploadResultPack mRequestUploadResultPack;// 这次请求用到的上传凭证
	private RequestUploadInfo m_requestInfo = null;// 用于上传文件时需要的上传请求结果参数
	private _UploadProgress m_progress = null;
	private _UploadResult m_uploadResult = null;
	private Map<String, String> commonHeader;
	private String handshakeURL;
	private long domainId;
	private long userXID;
	private String key;// crypto key
	private Cipher dataCipher;
	private boolean isCrypto;
	/**
	 * Filled by _readChunkData and sent by _uploadChunk, so a read must always come before each
	 * PUT; in crypto mode it holds ciphertext.
	 */
	private byte[] m_chunkDataBuffer;
	/**
	 * Index of the 16-block group this instance handles; group 2, for example, covers blocks 32 to
	 * 47.
	 */
	private int diffIdx;

	public HttpClientUpload(boolean isCrypto, String handshakeURL,
			RequestUploadResultPack reqUpload, Map<String, String> header,
			KscHttpTransmitter kscHttpTransmitter,
			HttpClientProxyHelper proxyHelper) {
		mTransmitter = kscHttpTransmitter;
		m_proxyHelper = proxyHelper;
		m_progress = new _UploadProgress();
		m_uploadResult = new _UploadResult();
		this.commonHeader = header;
		// Long.parseLong throws NumberFormatException if either header entry is absent or not
		// numeric.
		this.userXID = Long.parseLong(commonHeader.get("userXid"));
		this.domainId = Long.parseLong(commonHeader.get("domainId"));
		this.isCrypto = isCrypto;
		this.mRequestUploadResultPack = reqUpload;
		this.m_requestInfo = reqUpload.RequestInfo;
		this.handshakeURL = handshakeURL;
		// The handshake runs here, so the transmitter and header must already be set; any failure
		// is only printed, leaving dataCipher null, which diff then reports as error 503.
		if (isCrypto) {
			getKey();
		}
	}

	public boolean init(int diffIdx, OnUpDownload onUpDown,
			KssDef.NetState netState, String url, String diffURL,
			String confirmURL) {
		this.diffURL = diffURL;
		this.diffIdx = diffIdx;
		this.url = url;
		this.confirmURL = confirmURL;
		// Progress is tied to this request's info and callback, so upload before init has no
		// progress or result target.
		m_progress.init(m_requestInfo, onUpDown);
		m_uploadResult.setFileMeta(m_requestInfo.getFileMeta());
		return true;
	}

	@Override
	public KssAPIResult upload(File file, InputStream inputStream)
			throws SybedorException {
		return _upload(file, inputStream);
	}

	public UploadResult getCommitInfo() throws SybedorException {
		return m_uploadResult;
	}

	public void terminal() {
		mTransmitter = null;
		m_requestInfo = null;
		m_uploadResult = null;
		m_progress = null;
		m_proxyHelper = null;
		m_chunkDataBuffer = null;
	}

	RequestUploadResultPack getRequestUploadResultPack() {
		return mRequestUploadResultPack;
	}

	RequestUploadInfo getRequestInfo() {
		return m_requestInfo;
	}

	_UploadResult getUploadResult() {
		return m_uploadResult;
	}

	/**
	 * 调用握手协议，得到加密key
	 */
	private void getKey() {
		// 获取上传凭据中的xid
		final long xid = mRequestUploadResultPack.xid;
		// now, the clientKey below, xid, domainId and userXID are all sent or known to the server
		// and are reused to build the decrypting cipher, so they must match the values sent in
		// this request.
		final long now = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString();
		// A random UUID with its dashes removed, giving 32 hex characters.
		final String clientKey = uuid.replaceAll("-", "");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", commonHeader.get("X-Auth-Token"));
		param.put("xid", xid);
		param.put("clientKey", clientKey);
		param.put("clientTime", now);
		try {
			KscHttpRequest request = SybeDorMaster._genSybedorAPIPost(
					commonHeader, handshakeURL, JSONObject.toJSONString(param));
			KscHttpResponse kscResponse = mTransmitter.execute(request, 0);
			String responseText = EntityUtils.toString(kscResponse
					.getResponse().getEntity());
			Log.i("ksc", "file/upload/handshake 返回数据：" + responseText);
			JSONObject jsonObject = JSONObject.parseObject(responseText);
			int code = jsonObject.getIntValue("code");
			if (SybedorException.isOK(code)) {
				JSONObject data = jsonObject.getJSONObject("data");
				String encryptKey = data.getString("key");
				Cipher keyCipher = AESUtils.initAESCipher(Cipher.DECRYPT_MODE,
						clientKey, now, xid, domainId, userXID);// 初始化解密器
				// The decrypted key builds dataCipher, which both the block JSON in initUploadJson
				// and every chunk in _readChunkData use.
				this.key = AESUtils.decryptKey(keyCipher, encryptKey);// 解密
				dataCipher = AESUtils.initAESCipher(Cipher.ENCRYPT_MODE, key);
			} else {
				throw new SybedorException(503,
						"handshake接口错误！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void diff(File file) throws SybedorException {
		// Crypto mode cannot go on without the handshake's cipher, so the missing cipher is
		// reported here rather than at the first encryption.
		if (isCrypto && dataCipher == null) {
			throw new SybedorException(503, "handshake接口错误！");
		}
		try {
			// The body only lists the blocks of group diffIdx, so each instance asks the server
			// about its own 16 blocks.
			String bodyStr = _genRequestUploadBodyJson(diffIdx, file,
					m_requestInfo, commonHeader.get("X-Auth-Token"));
			Log.i("ksc", "params:" + bodyStr);
			KscHttpRequest request = SybeDorMaster._genSybedorAPIPost(
					commonHeader, diffURL, bodyStr);
			KscHttpResponse kscResponse = mTransmitter.execute(request, 0);
			if (kscResponse.getError() != null)
				throw kscResponse.getError();
			String responseText = EntityUtils.toString(kscResponse
					.getResponse().getEntity());
			Log.i("ksc", "file/upload/diff 返回数据：" + responseText);
			JSONObject response = JSONObject.parseObject(responseText);
			int code = response.getIntValue("code");
			// When isExist accepts the code, nothing is parsed and the request info keeps its
			// earlier state.
			if (!SybedorException.isExist(code)) {
				if (!SybedorException.isOK(code)) {
					Log.e("ksc", "file/upload/diff 返回数据：" + responseText);
					throw new SybedorException(
							1001, "DIFF错误");
				} else {
					if (code == 4035) {
						throw new SybedorException(code,
								"CODE_FILE_CREATE_LOCK_EXPIRED");
					}
					// RequestInfo is the same object as m_requestInfo, so parsing here sets the
					// state and block-exists flags that _upload reads next; the stub is kept only
					// when parsing succeeds.
					boolean parsed = this.mRequestUploadResultPack.RequestInfo
							.parseInfo(response, bodyStr);
					if (parsed) {
						Log.i("ksc", "file/upload/diff parseInfo 完毕！");
						JSONObject data = response.getJSONObject("data");
						if (data != null) {
							this.mRequestUploadResultPack.Stub = data
									.getString("stub");
						}
					}
				}
			}
		} catch (SybedorException e) {
			// SybedorException is rethrown unchanged. Interruption and other Exceptions map to 28,
			// while connect timeouts and non-Exception throwables map to 503.
			SybeDorMaster
					.writeRequestErrorLog("diff", commonHeader, diffURL, e);
			throw e;
		} catch (InterruptedException e) {
			SybeDorMaster
					.writeRequestErrorLog("diff", commonHeader, diffURL, e);
			throw new SybedorException(28, "InterruptedException", e);
		} catch (ConnectTimeoutException e) {
			SybeDorMaster
					.writeRequestErrorLog("diff", commonHeader, diffURL, e);
			throw new SybedorException(503,
					"ConnectTimeoutException", e);
		} catch (Exception e) {
			SybeDorMaster
					.writeRequestErrorLog("diff", commonHeader, diffURL, e);
			e.printStackTrace();
			throw new SybedorException(28, "", e);
		} catch (Throwable e) {
			SybeDorMaster
					.writeRequestErrorLog("diff", commonHeader, diffURL, e);
			throw new SybedorException(503,
					"ConnectTimeoutException", e);
		}
	}

	/**
	 * 生成diff接口需要的参数
	 * 
	 * @param idx
	 *            第几组分块（每组16块）
	 * @param file
	 *            本地文件
	 * @param requestUploadInfo
	 * @param token
	 * @return
	 * @throws Exception
	 */
	public String _genRequestUploadBodyJson(int idx, File file,
			RequestUploadInfo requestUploadInfo, String token) throws Exception {
		String absolutePath = file.getAbsolutePath();
		// Block JSON is cached per absolute path in a static map, so the whole file is read once
		// and every group slices from the same array.
		JSONArray jsonArrayU = SybeDorMaster.ALL_UPLOAD_JSON.get(absolutePath);
		if (jsonArrayU == null) {
			jsonArrayU = initUploadJson(file);
			SybeDorMaster.ALL_UPLOAD_JSON.put(absolutePath, jsonArrayU);
		}
		Map<String, Object> paramsMap = SybeDorMaster.genCreateParams(file,
				requestUploadInfo.getFileId(), token);
		paramsMap.put("fileVer", requestUploadInfo.getFileVersion());
		// Example: idx 2 with 40 blocks gives begin 32 and end min(48, 40) = 40, so blocks 32 to
		// 39 are sent.
		int begin = 16 * idx;
		int end = begin + 16;
		int blockCount = requestUploadInfo.getBlockCount();
		end = Math.min(end, blockCount);
		paramsMap.put("blockInfo", jsonArrayU.subList(begin, end));
		return JSONObject.toJSONString(paramsMap);
	}

	public JSONArray initUploadJson(File file) {
		InputStream in = null;
		JSONArray jsonArray = null;
		try {
			in = new FileInputStream(file);
			// In crypto mode the JSON is built with dataCipher, so the handshake must have
			// succeeded first.
			if (isCrypto) {
				jsonArray = MasterHelper.genEncryRequestUploadJson(dataCipher,
						in);
			} else {
				jsonArray = MasterHelper.genRequestUploadJson(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			KssUtility.closeInputStream(in);
		}
		return jsonArray;
	}

	/*
	 * 上传
	 */
	private KssAPIResult _upload(File file, InputStream inputStream)
			throws SybedorException {
		// diff must run first, because it sets the request state and the per-block existence flags
		// checked below.
		this.diff(file);
		KssAPIResult result = KssAPIResult.OK;
		if (this.mRequestUploadResultPack.RequestInfo.getRequestUploadState() == RequestUploadState.NeedReQequst) {
			return KssAPIResult.NeedRequest;// 需要重新请求
		}
		// 取得每块上传结果
		try {
			if (m_requestInfo.getRequestUploadState() == RequestUploadState.NeedUpload) {
				// Example: 40 blocks and diffIdx 2 give an upper bound of min(40, 48) = 40, so the
				// loop runs over blocks 32 to 39.
				int blockCount = Math.min(m_requestInfo.getBlockCount(),
						(diffIdx + 1) * 16);
				// The stream is expected to sit at the start of block diffIdx*16; each block the
				// server already has is skipped by BLOCKSIZE bytes so the stream stays aligned
				// with the next block.
				for (int blockIdx = diffIdx * 16; blockIdx < blockCount; ++blockIdx) {
					if (m_requestInfo.getBlockIsExist(blockIdx)) {
						try {
							skip(inputStream, KssDef.BLOCKSIZE);
						} catch (IOException e) {
							throw new SybedorException(
									31,
									"upload skip stream error", e);
						}
						continue;// 这一块已经存在，不需要上传，跳过
					}
					// header and idxUrl are fields read later by addHeader and _genUploadChunkPut,
					// so they must be set for each block before _uploadBlock.
					this.header = m_requestInfo.getHeader(blockIdx);
					idxUrl = m_requestInfo.getBlockMeta(blockIdx);
					Log.i("ksc", "_upload  blockIdx:" + blockIdx + "  idxUrl:"
							+ idxUrl);
					Log.i("ksc", "_upload  header:" + header);
					// 上传某一块
					_UploadChunkInfo chunkInfo = new _UploadChunkInfo();
					Log.i("ksc", "before _uploadBlock-----"
							+ inputStream.available());
					result = _uploadBlock(blockIdx, inputStream);
					if (result != KssAPIResult.OK) {
						return result;// 只要有一块上传失败就停止
					}
					m_uploadResult.addCommitMeta(chunkInfo.getCommitMeta());
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return KssAPIResult.Error;
		} catch (IOException e) {
			e.printStackTrace();
			return KssAPIResult.Error;
		}
		return KssAPIResult.OK;
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked, so the loop asks again for the rest;
	 * example: asking 100 and getting 60 makes the next pass ask for 40, and a 40 result ends the
	 * loop.
	 */
	private void skip(InputStream in, long skipLength) throws IOException {
		Log.i("ksc", "upload  in before skip：" + in.available());
		long skip = 0;
		do {
			skipLength -= skip;
			skip = in.skip(skipLength);
			// A negative count ends the loop without the full length being skipped.
			if (skip < 0) {
				break;
			}
			Log.i("ksc", "upload skip 预期：" + skipLength + "  实际：" + skip);
		} while (skip != skipLength);
	}

	private void addHeader(KscHttpRequest request) {
		HttpUriRequest httpUriRequest = request.getRequest();
		Log.i("ksc", "addHeader  get Request:" + httpUriRequest.getMethod());
		for (Map.Entry<String, Object> entry : header.entrySet()) {
			String key = entry.getKey();
			// Headers whose names contain "length" are dropped, so the request entity supplies its
			// own content length.
			if (key.toLowerCase().indexOf("length") >= 0) {// 去掉长度
				continue;
			}
			httpUriRequest.addHeader(key, String.valueOf(entry.getValue()));
		}
	}

	void setHeader(JSONObject header) {
		this.header = header;
	}

	void setIdxUrl(String idxUrl) {
		this.idxUrl = idxUrl;
	}

	/**
	 * Sends one block as a series of chunks until a read gives 0 bytes, a chunk fails, or the
	 * summed chunk lengths reach BLOCKSIZE. Since _readChunkData reads at most BLOCKSIZE, a full
	 * block usually goes in one chunk. A read exception sets Error and stops the loop, so the
	 * method returns Error.
	 */
	KssAPIResult _uploadBlock(int blockIdx, InputStream in)
			throws SybedorException, IOException {
		KssAPIResult rt = KssAPIResult.OK;
		int curDataLen;
		int dataPos = 0;
		do {
			try {
				curDataLen = _readChunkData(in);// 读出该数据块
			} catch (Exception e) {
				e.printStackTrace();
				curDataLen = 0;
				rt = KssAPIResult.Error;
			}
			if (0 == curDataLen) {
				break;
			}
			rt = _uploadChunk(blockIdx, curDataLen);// 上传一个chunk
			if (KssAPIResult.OK != rt) {
				break;// 只要有一个chunk上传失败就停止
			}
			// Counts the sent buffer length, which in crypto mode is the encrypted size rather
			// than the bytes read.
			dataPos += curDataLen;
		} while (dataPos < KssDef.BLOCKSIZE);
		if (dataPos >= KssDef.BLOCKSIZE) {
			Log.i("ksc", "dataPos >= KssDef.BLOCKSIZE  " + dataPos);
		}
		return rt;
	}

	@SuppressWarnings("unused")
	private KssAPIResult _uploadChunk(int blockIdx, int curDataLen)
			throws SybedorException, IOException {
		KssAPIResult rt = KssAPIResult.OK;
		KscHttpResponse kscResponse = null;
		// Each attempt resends the same buffer and counts as a success only when both the PUT and
		// the block confirm succeed.
		for (int tryCount = 1; tryCount <= KssDef.NET_RETRY_TIMES; ++tryCount) {
			rt = KssAPIResult.OK;
			try {
				KscHttpRequest request = _genUploadChunkPut(m_chunkDataBuffer,
						curDataLen);
				kscResponse = mTransmitter.execute(request, 0);
				if (kscResponse.getError() != null) {
					Log.i("ksc", "上传出错！" + kscResponse.getError());
					throw new SybedorException(kscResponse.getStatusCode(),
							kscResponse.getError().getMessage());
				}
				blockConfirm(blockIdx);
				break;
			} catch (Exception e) {
				// Only the last attempt decides the result. 503 becomes NetTimeout, any other
				// SybedorException code becomes ServerError, and any other exception is rethrown
				// as error 31.
				if (tryCount >= KssDef.NET_RETRY_TIMES) {
					if (e instanceof SybedorException) {
						Log.i("ksc", "_uploadChunk 出错：" + e);
						int errorCode = ((SybedorException) e).getErrorCode();
						if (errorCode == 500) {
							rt = KssAPIResult.ServerError;
						} else if (errorCode == 503) {
							rt = KssAPIResult.NetTimeout;
						} else {
							rt = KssAPIResult.ServerError;
						}
					} else {
						e.printStackTrace();
						throw new SybedorException(
								31,
								"request upload block url" + url
										+ " to upload block ioexception ! " , e);
					}
				}
				Log.i("ksc", "_uploadChunk retry :" + (tryCount + 1));
				// The 3-second pause also runs after the last failed attempt, before the result is
				// returned.
				try {
					// 如果上传confirm中发送异常或者服务器错误信息，休眠3秒
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (rt == KssAPIResult.OK) {
			// Progress is advanced only on success; a false return from TransBytes is reported as
			// Cancel.
			if (!m_progress.TransBytes(curDataLen)) {
				return KssAPIResult.Cancel;
			}
		}
		return rt;
	}

	/**
	 * 块确认
	 * 
	 * @param blockIdx
	 * @throws Exception
	 */
	protected void blockConfirm(int blockIdx) throws Exception {
		// The confirm body names the block by its index, its two hashes from the request info, the
		// file id and version, and the same block meta that was appended to the PUT URL.
		Map<String, Object> paramsMap = new JSONObject();
		paramsMap.put("token", commonHeader.get("X-Auth-Token"));
		paramsMap.put("strong", m_requestInfo.getBlockS(blockIdx));
		paramsMap.put("bid",blockIdx);
		paramsMap.put("weak",m_requestInfo.getBlockM(blockIdx));
		paramsMap.put("xid", m_requestInfo.getFileId());
		paramsMap.put("fileVer", m_requestInfo.getFileVersion());
		paramsMap.put("stub", m_requestInfo.getBlockMeta(blockIdx));
		KscHttpRequest request = _genConfirmPost(JSONObject
				.toJSONString(paramsMap));
		KscHttpResponse kscResponse = mTransmitter.execute(request, 0);
		// A transport error is thrown with the HTTP status code, which _uploadChunk maps to
		// NetTimeout for 503 and ServerError otherwise; the confirm response body is only logged,
		// not checked.
		if (kscResponse.getError() != null) {
			throw new SybedorException(kscResponse.getStatusCode(),
					"ConnectTimeoutException", kscResponse.getError());
		}
		Log.i("ksc",
				"confirm return:" + EntityUtils.toString(kscResponse
						.getResponse().getEntity()));
	}

	/**
	 * 向数据通道中读取指定长度的数据
	 * 
	 * @param in
	 *            数据通道
	 * @return
	 * @throws Exception
	 */
	private int _readChunkData(InputStream in) throws Exception {
		// Reads up to BLOCKSIZE but no more than available() reports, so a small available() gives
		// a shorter chunk; 0 available returns 0, which _uploadBlock treats as the end of the
		// block.
		int dataLen = 0;
		if (in.available() > 0) {
			int offset = 0;
			int dataSize = Math.min(KssDef.BLOCKSIZE, in.available());
			byte[] dataBuffer = new byte[dataSize];
			// Reading stops early if the stream ends, leaving the rest of the buffer zero-filled.
			while (offset < dataSize) {
				int readsize = in.read(dataBuffer, offset, dataSize - offset);
				if (readsize < 0) {
					break;
				}
				offset += readsize;
			}
			if (isCrypto) {
				// doFinal is called once per chunk, so each chunk is encrypted on its own and the
				// returned length is that of the ciphertext.
				m_chunkDataBuffer = dataCipher.doFinal(dataBuffer);
			} else {
				m_chunkDataBuffer = dataBuffer;
			}
			Log.i("ksc", "_readChunkData offset 大小：" + offset);
			dataLen = m_chunkDataBuffer.length;
		}
		return dataLen;
	}

	/**
	 * 生成每一块分片上传的PUT请求
	 * 
	 * @param transData
	 *            保存这次上传数据的暂存区
	 * @param transLength
	 *            上传数据的长度，由上一步填充的，上下必须结合使用
	 */
	private KscHttpRequest _genUploadChunkPut(byte[] transData,
			int transLength) {
		Log.i("ksc", "upload 数据地址：" + url + idxUrl);
		KscHttpRequest put = new KscHttpRequest(KscHttpRequest.HttpMethod.PUT,
				url + idxUrl);
		AbstractHttpEntity postBody = null;
		// A length equal to the array size sends the whole array; otherwise only the first
		// transLength bytes are streamed.
		if (transLength == transData.length) {
			postBody = new ByteArrayEntity(transData);
		} else {
			InputStream in = new ByteArrayInputStream(transData, 0, transLength);
			postBody = new InputStreamEntity(in, transLength);
		}
		put.setPostEntity(postBody);
		addHeader(put);
		return put;
	}

	/**
	 * 生成每一块分片上传的confirm请求
	 * 
	 * @param transData
	 *            confirm请求的JSON参数
	 */
	private KscHttpRequest _genConfirmPost(String transData) {
		KscHttpRequest post = new KscHttpRequest(KscHttpRequest.HttpMethod.POST,
				confirmURL);
		StringEntity postBody = null;
		try {
			postBody = new StringEntity(transData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setPostEntity(postBody);
		// The confirm request carries the common auth header, while each PUT carries the per-block
		// header from the request info.
		for (Map.Entry<String, String> param : commonHeader.entrySet()) {
			post.getRequest().addHeader(param.getKey(), param.getValue());
		}
		return post;
	}

}
