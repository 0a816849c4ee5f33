/*
 * Downloads a file block by block over HTTP. Before each run of blocks it posts a diff request
 * carrying up to 16 block ids, and merges the reply into the shared RequestDownloadInfo, whose
 * block map then drives GET requests for each block. Each block is streamed into the
 * DownloadTransControl. init must be called before download, because it sets the URLs, token, xid
 * and retry limit. m_currentBlockPos holds the byte offset inside the current block, so a partly
 * stored block can resume by skipping bytes already received.
 */
package com.sybedor.android.kss.implement;

import cn.ixdetor.android.http.KscHttpRequest;
import cn.ixdetor.android.http.KscHttpResponse;
import cn.ixdetor.android.http.KscHttpTransmitter;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDownload;
import com.sybedor.android.kss.utils.Encode;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpClientDownload implements KssDownload {

	private KscHttpTransmitter mTransmitter = null;
	private byte[] m_dataBuffer = null;
	private HttpClientProxyHelper m_proxyHelper = null;
	private RequestDownloadInfo m_downloadInfo = null;
	private _DownloadProgress m_downProgress = null;
	private int m_currentBlockPos = 0;
	/**
	 * Number of DOWNLOAD_BUFFER-sized reads that fit in 65536 bytes, using integer division; for
	 * example, a 4096-byte buffer gives 16.
	 */
	private static final int LOOPCOUNT = 65536
			/ KssDef.DOWNLOAD_BUFFER;
	/**
	 * Set when a download starts inside a block; the next block response skips that many bytes and
	 * then clears the flag.
	 */
	private boolean needSkip = false;
	private KssDef.NetState m_netState = KssDef.NetState.Wifi;

	/**
	 * Attempts allowed per block in _downloadBlock; set by init.
	 */
	private int m_maxRetryCount = 0;

	private String diffUrl;
	private String url;
	private String token;
	private long xid;
	private long curSize;

	/**
	 * curSize is handed to the progress tracker when init runs; the transmitter executes every
	 * request built here.
	 */
	public HttpClientDownload(long curSize, KscHttpTransmitter kscHttpTransmitter,
			HttpClientProxyHelper proxyHelper) {
		mTransmitter = kscHttpTransmitter;
		m_proxyHelper = proxyHelper;
		m_downProgress = new _DownloadProgress();
		this.curSize = curSize;
		m_dataBuffer = new byte[KssDef.DOWNLOAD_BUFFER];

	}

	public boolean init(RequestDownloadInfo reqDownInfo,
			KssDef.OnUpDownload onDownload, KssDef.NetState ns, String url, String diffUrl) {
		m_downloadInfo = reqDownInfo;
		m_downProgress.init(this.curSize, reqDownInfo, onDownload);

		this.url = url;
		this.diffUrl = diffUrl;
		m_netState = ns;
		m_maxRetryCount = KssDef.NET_RETRY_TIMES;

		// Any network other than Wi-Fi gets twice the attempts, so a base of 3 becomes 6.
		if (m_netState != KssDef.NetState.Wifi) {
			m_maxRetryCount = 2 * m_maxRetryCount;
		}

		token = reqDownInfo.getToken();
		xid = reqDownInfo.getXid();
		Log.i("ksc", "httpClientdownload init  xid:" + xid);

		return true;
	}

	/**
	 * Fetches blocks from the control's start position up to getBlockMax, refreshing block
	 * metadata with diff before each run of blocks and renaming each finished block. The end state
	 * is Completed only when the last result is OK.
	 */
	@Override
	public KssDef.KssAPIResult download(DownloadTransControl downloadCtr,
			Map<String, String> header) throws Exception {

		m_downProgress.startTrans(downloadCtr);

		int blockIdx = downloadCtr.getStartPos();
		m_currentBlockPos = downloadCtr.getCurPos();
		KssDef.KssAPIResult rt = null;
		// A blockMax of -1 skips the loop; without this, rt would stay null and the end state
		// would be Interrupt.
		if (m_downloadInfo.getBlockMax() == -1) {
			rt = KssDef.KssAPIResult.OK;
		}
		while (blockIdx <= m_downloadInfo.getBlockMax()) {
			// The inner loop below stops when the refreshed map has no entry for the next id, and
			// the outer loop then calls diff again from that new blockIdx.
			diff(blockIdx, header);
			// A nonzero current position means the first block is partly stored, so its response
			// body must be skipped forward.
			if(m_currentBlockPos > 0){
				needSkip = true;
			}
			Map<Integer, BlockDownloadInfo> blockMap = m_downloadInfo
					.getBlockInfoMap();
			BlockDownloadInfo blockInfo = blockMap.get(blockIdx);
			// A block that the server reply did not describe ends the download with Error.
			if (blockInfo == null) {
				rt = KssDef.KssAPIResult.Error;
				break;
			}
			while (blockInfo != null) {
				rt = _downloadBlock(downloadCtr, blockInfo);
				if (rt == KssDef.KssAPIResult.OK) {
					// 标记已经完成的分块
					downloadCtr.renameBlock(blockIdx);
					// Every block after the first starts from offset zero.
					m_currentBlockPos = 0;
					blockIdx++;
					blockInfo = blockMap.get(blockIdx);
				} else {
					break;
				}
			}
			if (rt != KssDef.KssAPIResult.OK) {
				break;
			}
		}

		if (rt == KssDef.KssAPIResult.OK) {
			downloadCtr
					.setEndState(DownloadTransControl.EndState.Completed);
		} else {
			downloadCtr
					.setEndState(DownloadTransControl.EndState.Interrupt);
		}

		return rt;

	}

	/**
	 * A transport error is rethrown as SybedorException 503. The "data" object of the reply is
	 * merged into m_downloadInfo, which supplies the block map used next.
	 */
	private void diff(int blockIdx, Map<String, String> header)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("xid", xid);
		params.put("fileVer", m_downloadInfo.getFileVerson());

		// getBids limits the request to at most 16 consecutive ids starting at blockIdx.
		params.put("bids", getBids(blockIdx));

		Log.i("ksc", "download diff params:" + JSONObject.toJSONString(params));

		KscHttpRequest post = _genSybedorAPIPost(header, diffUrl,
				JSONObject.toJSONString(params));
		KscHttpResponse kscResponse = mTransmitter.execute(post, 0);
		if (kscResponse.getError() != null) {
			throw new SybedorException(503, "ConnectTimeoutException",
					kscResponse.getError());
		}

		String result = EntityUtils.toString(kscResponse.getResponse()
				.getEntity(), "UTF-8");

		Log.i("ksc", "********************download diff result:" + result);
		// The reply must parse as a JSON object; only its data member is passed on.
		JSONObject json = JSONObject.parseObject(result).getJSONObject(
				"data");
		m_downloadInfo.parseInfo(json);
	}

	/**
	 * Returns consecutive ids from blockIdx up to, but not including, the smaller of blockIdx + 16
	 * and the block count; for example, blockIdx 20 with 30 blocks gives the ten ids 20 to 29.
	 */
	private int[] getBids(int blockIdx) {
		int max = Math.min(blockIdx + 16, m_downloadInfo.getBlockCount());
		int bids[] = new int[max - blockIdx];
		for (int index = 0; blockIdx < max; blockIdx++, index++) {
			bids[index] = blockIdx;
		}
		return bids;
	}

	/**
	 * Builds a UTF-8 POST whose body is the given string and copies every entry of header onto the
	 * underlying HttpUriRequest, so header must not be null.
	 */
	private static KscHttpRequest _genSybedorAPIPost(
			Map<String, String> header, String serverURL, String body)
			throws Exception {
		KscHttpRequest request = new KscHttpRequest(KscHttpRequest.HttpMethod.POST, serverURL);
		StringEntity entity = new StringEntity(body, "UTF-8");
		request.setPostEntity(entity);

		HttpUriRequest httpRequest = request.getRequest();
		Iterator<Entry<String, String>> iter = header.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			httpRequest.addHeader(key, val);
		}

		return request;
	}

	/**
	 * 下载某一个特定的Block
	 */
	private KssDef.KssAPIResult _downloadBlock(DownloadTransControl downloadCtr,
			BlockDownloadInfo blockInfo) throws Exception {
		// Starts as Error, so a retry limit of zero returns Error without any request.
		KssDef.KssAPIResult rt = KssDef.KssAPIResult.Error;

		int retryCount = 1;

		// Another attempt is made only when rt is NetTimeout; every other outcome leaves the loop
		// or throws.
		while (retryCount <= m_maxRetryCount) {

			Log.d("ksc", "retryCount->" + retryCount);

			try {
				// The block URL is the base url followed by the block stub, and the per-block
				// headers come from the diff reply.
				KscHttpRequest request = new KscHttpRequest(
						KscHttpRequest.HttpMethod.GET, url
								+ blockInfo.getBlockStub());
				HttpUriRequest httpUriRequest = request.getRequest();
				JSONObject headerJsonObject = blockInfo.getHeader();
				Iterator<Entry<String, Object>> jsonIterator = headerJsonObject
						.entrySet().iterator();
				while (jsonIterator.hasNext()) {
					Entry<String, Object> entry = jsonIterator.next();
					String key = entry.getKey();
					// Header values must be Strings. Any other type throws ClassCastException,
					// which the Throwable catch turns into SybedorException 33.
					String val = (String) entry.getValue();
					httpUriRequest.addHeader(key, val);
				}
				KscHttpResponse kscResponse = mTransmitter.execute(request, 0);
				if (kscResponse.getError() != null) {
					throw kscResponse.getError();
				}

				HttpEntity responseEntity = kscResponse.getResponse()
						.getEntity();
				InputStream in = responseEntity.getContent();

				m_dataBuffer = new byte[KssDef.CHUNKSIZE_MIN];
				int length = 0;
				
				
				if (needSkip) {
					// chunked with skip
					int skipped = 0;
					skipped = (int) in.skip(m_currentBlockPos);
					// skip may move fewer bytes than asked, so the remainder is requested again
					// until a call skips nothing; for example, an offset of 5000 skipped by 4096
					// leaves 904.
					while (skipped != 0 && skipped < m_currentBlockPos) {
						// 跳过的值小于预期的值
						Log.i("ksc", "skip值:" + skipped + " 小于预期值："
								+ m_currentBlockPos);
						m_currentBlockPos = m_currentBlockPos - skipped;
						skipped = (int) in.skip(m_currentBlockPos);
					}
					needSkip = false;
				}

				// Each read is stored through downloadCtr and counted by the progress tracker; a
				// cancel stops reading once the current chunk has been stored.
				while ((length = in.read(m_dataBuffer)) >= 0) {

					m_currentBlockPos += length;
					// 将本次下载的块保存到分块缓存文件中:
					downloadCtr.addData(blockInfo.getBlockIndex(),
							m_dataBuffer, length);

					m_downProgress.TransBytes(length);
					// 用户取消下载
					if (m_downProgress.getIsCanceled()) {
						rt = KssDef.KssAPIResult.Cancel;
						break;
					}
				}
				Log.i(
						"ksc",
						blockInfo.getSHA1() + ":"
								+ Encode.SHA1Encode(m_dataBuffer));
				Log.i("ksc:", "下载-读取到的数据大小：" + m_currentBlockPos);

				// A cancelled transfer keeps Cancel instead of being overwritten with OK.
				if (!m_downProgress.getIsCanceled())
					rt = KssDef.KssAPIResult.OK;

			} catch (FileNotFoundException e) {
				// A missing local file is not retried and becomes SybedorException 4003.
				throw new SybedorException(4003,
						" download local file not found!", e);
			} catch (IOException e) {

				// A message containing ENOSPC marks a full device, which is not retried; any other
				// IOException counts as a timeout and is retried.
				if (e.getLocalizedMessage() != null
						&& e.getLocalizedMessage().indexOf("ENOSPC") > -1) {
					rt = KssDef.KssAPIResult.DeviceSpaceOver;
				} else {
					rt = KssDef.KssAPIResult.NetTimeout;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Connect and socket timeouts caught here are retried; any other throwable aborts
				// the download with SybedorException 33.
				if (e instanceof ConnectTimeoutException
						|| e instanceof SocketTimeoutException) {
					rt = KssDef.KssAPIResult.NetTimeout;
				} else {
					throw new SybedorException(33,
							"download block exception", e);
				}
			}

			if (rt == KssDef.KssAPIResult.NetTimeout) {
				retryCount++;
				continue;
			}

			break;

		}

		return rt;

	}


}
