/*
 * Runs upload and download transfers against a file service through an injected HTTP transmitter.
 * Endpoints, the token and the encryption flag are read from shared preferences once, in the
 * constructor. The public downloadKSS and uploadKSS wrap private worker methods in a loop that
 * retries only on error code 503. The workers build auth headers, ask the service to prepare the
 * transfer, and hand the data phase to SybeDorMaster or HttpClientDownload. Uploads branch on
 * whether the file fits in one block, restart themselves on server states that demand a new
 * creation, and call rollBack when the data phase fails. When encryption is on, a handshake trades
 * a random client key and timestamp for an AES key used for the transfer.
 */
package com.sybedor.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.ixdetor.android.Constants;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.http.KscHttpRequest;
import cn.ixdetor.android.http.KscHttpResponse;
import cn.ixdetor.android.http.KscHttpTransmitter;
import cn.ixdetor.android.kss.TransItem;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.ContextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDownload;
import com.sybedor.android.kss.appmaster.SybeDorMaster;
import com.sybedor.android.kss.appmaster.MasterHelper;
import com.sybedor.android.kss.implement.HttpClientDownload;
import com.sybedor.android.kss.implement.KPDownloadTransControl;
import com.sybedor.android.kss.utils.AESUtils;
import com.sybedor.android.kss.utils.KssUtility;
import com.sybedor.client.exception.SybedorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 下载文件、上传文件
 *
 */
public class EkpSybedorAPI extends Constants {

	/**
	 * Carries every request made here and is passed on to SybeDorMaster and HttpClientDownload, so
	 * the whole transfer, handshakes and rollbacks go through the same transmitter.
	 */
	private final KscHttpTransmitter mTransmitter;

	// 登录成功的帐号及令牌
	protected String account;
	/**
	 * Assigned only in the constructor, from preference key "token". It is sent as X-Auth-Token
	 * and inside handshake and rollback bodies, so later preference changes are not seen by this
	 * instance.
	 */
	protected String mToken;

	/**
	 * Placed inside the User-Agent. The random default survives only when the telephony service
	 * yields no id.
	 */
	private String mDeviceId = "lsa-kp" + UUID.randomUUID().toString();
	private String mDefaultVersion = "2";
	private Context mContext;
	private String mCurrentLanguage;
	private static String LANGUAGE_JAPANESE = "ja";
	private boolean isCrypto = false;// 判断文件上传/下载是否加密，0:不用加密;1:加密
	private String HTTP, API_HOST;
	/**
	 * A port of 0 (the preference default) drops the ":port" part when getUploadBlockUrl and
	 * getDownloadBlockUrl build their URLs.
	 */
	private String UPLOAD_HOST, UPLOAD_PATH, DOWNLOAD_HOST, DOWNLOAD_PATH;
	private int UPLOAD_PORT,DOWNLOAD_PORT;

	public EkpSybedorAPI(Context context, String account,
			KscHttpTransmitter transmitter) {
		this.account = account;
		this.mToken = (String) SPUtils.get(context, "token", "");
		this.mTransmitter = transmitter;
		this.mContext = context;
		this.mCurrentLanguage = mContext.getResources().getConfiguration().locale
				.getLanguage();
		this.mDefaultVersion = ContextUtils.getAppVersion(mContext);

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// When available, this replaces the random UUID default, just as getAppVersion replaces the "2" default.
		try {
			// The null check covers devices without a telephony service. getDeviceId can throw
			// SecurityException without phone-state permission; that is caught below, leaving the
			// UUID default in place.
			String deviceId = tm == null ? null : tm.getDeviceId();
			if (!TextUtils.isEmpty(deviceId)) {
				this.mDeviceId = deviceId;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		this.HTTP = (String) SPUtils.get(mContext, "http", "");// 接口协议：http请求为http://或者
																// https://
		this.API_HOST = (String) SPUtils.get(mContext, "api_url", "");// 接口访问地址

		this.UPLOAD_HOST = (String) SPUtils.get(mContext, "upload_host", "");// 文件上传域名
		this.UPLOAD_PATH = (String) SPUtils.get(mContext, "upload_path", "");// 文件上传域名路径
		this.UPLOAD_PORT = (Integer) SPUtils.get(mContext, "upload_port", 0);// 文件上传端口
		this.DOWNLOAD_HOST = (String) SPUtils.get(mContext, "download_host",
				"");// 文件下载域名
		this.DOWNLOAD_PATH = (String) SPUtils.get(mContext, "download_path", "");// 文件下载域名路径
		this.DOWNLOAD_PORT = (Integer) SPUtils.get(mContext, "download_port",
				0);// 文件下载端口
		
		Log.i("ksc", "upload host:" + UPLOAD_HOST);
		Log.i("ksc", "download host:" + DOWNLOAD_HOST);
		
		// Only a stored value of exactly 1 turns encryption on; 0 or any other number leaves it
		// off.
		this.isCrypto = 1 == (Integer) SPUtils.get(mContext, "crypto", 0);// 上传或下载时,是否启用加密

		Log.i("EkpSybedorAPI", mDeviceId);
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * post请求
	 */
	public HttpResponse post(final String strURL, final String strBody,
			Map<String, String> header) throws SybedorException {
		final KscHttpRequest request = new KscHttpRequest(KscHttpRequest.HttpMethod.POST,
				strURL);
		try {
			StringEntity stringEntity = new StringEntity(strBody, "UTF-8");
			request.setPostEntity(stringEntity);

			HttpUriRequest httpUriRequest = request.getRequest();
			httpUriRequest.addHeader("User-Agent", getUserAgent());
			httpUriRequest.addHeader("Content-Type", "application/json");
			// The defaults are added first, so a key also present in header is removed and
			// re-added rather than sent twice.
			if (header != null) {
				Iterator<String> keys = header.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if (httpUriRequest.containsHeader(key)) {
						httpUriRequest.removeHeaders(key);
					}
					httpUriRequest.addHeader(key, header.get(key));
				}
			}

			KscHttpResponse response = mTransmitter.execute(request, 0);
			if (response.getError() != null) {
				throw new Exception("strURL:" + response.getError());
			}

			return response.getHttpResponse();

		} catch (Exception e) {
			// Every failure, including the transmitter error raised above, becomes code 503, the
			// code the retry loops treat as retryable.
			throw new SybedorException(503,
					"httpurlconnection request  ioexception", e);
		}
	}

	/**
	 * 是否请求成功，并将json格式化
	 * 
	 * @throws SybedorException
	 */
	@SuppressWarnings("unchecked")
	private Object parserHttpResponse(HttpResponse response)
			throws SybedorException {
		// 检查http请求是否成功
		int statusCode = response.getStatusLine().getStatusCode();
		// This check sits outside the try, so the HTTP status itself becomes the error code; an
		// HTTP 503 here is retried by rollBack.
		if (statusCode != HttpStatus.SC_OK) {
			throw new SybedorException(statusCode, "http request error");
		}

		try {
			// 转换输出流
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");

			JSONObject map = JSONObject.parseObject(result);
			String responseCode = map.getString("code");

			// The service signals success with code "0". The code-500 exception thrown here is
			// caught by the catch below and rethrown as code 31 carrying the msg text.
			if (!"0".equalsIgnoreCase(responseCode)) {
				throw new SybedorException(500, map.get("msg").toString());
			}

			// Only the data member is returned. rollBack ignores it and relies on the exceptions
			// alone.
			return map.get("data");
		} catch (Exception e) {
			throw new SybedorException(31, e.getMessage(),e);
		}
	}

	public KssDef.KssAPIResult downloadKSS(TransItem ti, boolean append,
			KssDef.OnUpDownload onDownload) throws SybedorException {

		KssDef.KssAPIResult ret = KssDef.KssAPIResult.Error;
		int count = 1;
		int counts = 3;
		// count++ is a post-increment, so the test sees 1, 2 and 3: at most three attempts. A 503
		// on the third attempt finds count at 4 and is rethrown. Any other code is rethrown at
		// once, and any returned result, OK or not, ends the loop.
		while (counts >= count++) {
			try {
				ret = _downloadKSS(ti, append, onDownload);
			} catch (SybedorException e) {
				if (e.getErrorCode() != 503 || count > 3) {
					throw e;
				}
				// 503错误时重试
				continue;
			}
			// 成功或者穷尽了各种方法之后
			break;
		}

		return ret;
	}

	/**
	 * header中X-Auth-Token为用户Token，file_id为文件id，file_version为文件版本号
	 * 
	 * @param appendOrcreate
	 *            是否追加 true是追加，false 为全新下载
	 */
	private KssDef.KssAPIResult _downloadKSS(final TransItem ti,
			final boolean appendOrcreate, final KssDef.OnUpDownload onDownload)
			throws SybedorException {
		Map<String, String> header = new HashMap<String, String>();
		header.put("User-Agent", getUserAgent());
		header.put("Content-Type", "application/json");
		header.put("X-Auth-Token", mToken);

		long fileId = ti.getLong("file_id");
		long fileVer = ti.getLong("file_version");
		long fileSize = ti.getLong("size");
		long curSize = ti.getLong("cursize");
		// A zero-size item needs no network: the target local_path/file_name is replaced by an
		// empty file and OK is returned.
		if (fileSize == 0) {
			try {
				File dstFile = new File(ti.getString("local_path") + "/"
						+ ti.getString("file_name"));
				if (dstFile.exists())
					dstFile.delete();

				dstFile.createNewFile();
			} catch (IOException e) {
				throw new SybedorException(31, "donwload 0KB file error!");
			}
			return KssDef.KssAPIResult.OK;
		} else {
			String cmd = "_downloadKSS";
			// Opened on temp_path. appendOrcreate chooses between continuing a partial file and
			// starting fresh, and the finally block closes trans on every path after this point.
			KPDownloadTransControl trans = new KPDownloadTransControl();
			try {
				trans.init(ti.getString("temp_path"), appendOrcreate);

				KssDownload.RequestDownloadInfo requestInfo = SybeDorMaster
						.requestDownload(getUrl(URLConstant.URI_DOWNLOAD_PREPARE),
								header, mTransmitter, getToken(), fileId,
								fileVer);
				// A prepare result other than OK is returned unchanged; trans is still closed by
				// finally.
				if (requestInfo.getResult() != KssDef.KssAPIResult.OK)
					return requestInfo.getResult();

				requestInfo.setFileSize(fileSize);

				// curSize, taken from cursize, is the offset the download resumes from.
				HttpClientDownload kDown = new HttpClientDownload(curSize,
						mTransmitter, null);
				kDown.init(requestInfo, onDownload, KssDef.NetState.MN3G,
						getDownloadBlockUrl(),
						getUrl(URLConstant.URI_REQUEST_DOWN_DIFF));
				return kDown.download(trans, header);
			} catch (SybedorException kpe) {
				kpe.printStackTrace();
				throw kpe;
			} catch (Exception e) {
				// Any non-SybedorException becomes code 28, which downloadKSS does not retry.
				throw new SybedorException(28, cmd, e);
			} finally {
				trans.close();
			}
		}
	}

	public KssDef.KssAPIResult uploadKSS(TransItem ti, KssDef.OnUpDownload onUpload)
			throws SybedorException {

		KssDef.KssAPIResult ret = KssDef.KssAPIResult.Error;

		// Here local_path names the source file itself, whereas the download path joins local_path
		// with file_name.
		File srcFile = new File(ti.getString("local_path"));
		long xid = ti.getLong("xid");
		boolean isExist = ti.getBoolean("is_exist");
		long cursize = ti.getLong("cursize");
		// For a file already on the server, xid becomes the parsed file_id, so the parentId header
		// in _uploadKSS then carries that id. A non-numeric file_id throws NumberFormatException,
		// which the retry loop below does not catch.
		if (isExist) {
			xid = Long.parseLong(ti.getString("file_id"));
		}

		int count = 1;
		int counts = 3;

		// Same three-attempt, 503-only retry as downloadKSS.
		while (counts >= count++) {
			try {
				ret = _uploadKSS(srcFile, onUpload, xid, isExist, cursize);
			} catch (SybedorException e) {
				if (e.getErrorCode() != 503 || count > 3) {
					throw e;
				}
				// 503错误时重试
				continue;
			}

			// 成功或者穷尽了各种方法之后
			break;

		}

		return ret;
	}

	/**
	 * 上传小文件和大文件 header --X-Auth-Token Mykuaipan Token srcFile : 需要上传的本地文件
	 * xid : 存到服务器上的父路径的id
	 * 
	 * @param isExist
	 *            文件是否已存在于服务器
	 */
	private KssDef.KssAPIResult _uploadKSS(final File srcFile,
			final KssDef.OnUpDownload onUpload, long xid, boolean isExist, long cursize)
			throws SybedorException {
		// Rebuilt on every call, including recursive restarts, so each round sends the current xid
		// and file length.
		Map<String, String> header = new HashMap<String, String>();
		header.put("User-Agent", getUserAgent());
		header.put("Content-Type", "application/json");
		header.put("X-Auth-Token", mToken);
		header.put("parentId", String.valueOf(xid));
		header.put("fileSize", String.valueOf(srcFile.length()));
		header.put("isHttps", (String) SPUtils.get(mContext, "is_https", ""));// 文件上传是否必须采用https请求。
		header.put("crtPath", (String) SPUtils.get(mContext, "crt_path", ""));// 请求https时需要下载的证书。
		// getUploadCipher parses userXid and domainId back to longs, so both must stay numeric
		// strings; their defaults are 0.
		header.put("userXid", SPUtils.get(mContext, "user_xid", 0L) + "");// 用户的id
		header.put("domainId", SPUtils.get(mContext, "domain_id", 0)
				+ "");// 用户的domianId

		// 分块上传文件大小，不超过4MB为小文件，此时无需分块操作。大于4M为大文件，需要进行分块上传
		boolean isTinyfile = srcFile.length() <= KssDef.BLOCKSIZE;
		SybeDorMaster.RequestUploadResultPack requestPack;
		// 小文件上传
		if (isTinyfile) {
			String fileCreatingURL;
			if (isExist) {
				fileCreatingURL = getUrl(URLConstant.URI_FILE_UPLOAD_TINY_EXISTS);
			} else {
				fileCreatingURL = getUrl(URLConstant.URI_FILE_UPLOAD_TINY_CREATE);
			}
			// 获取需要上传的文件的每个分快的大小信息。
			JSONArray blockInfo = getBlockInfo(srcFile, header, getUrl(URLConstant.URI_SHAKEHAND));
			requestPack = SybeDorMaster.requestUpload(header, fileCreatingURL,
					mTransmitter, srcFile, blockInfo);
		} else {
			// 准备创建文件
			String fileCreatingURL;
			if (isExist) {
				fileCreatingURL = getUrl(URLConstant.URI_REQUEST_UPLOAD_EXISTS);
			} else {
				fileCreatingURL = getUrl(URLConstant.URI_REQUEST_UPLOAD_CREATE);
			}
			requestPack = SybeDorMaster.requestUpload(header, fileCreatingURL,
					mTransmitter, srcFile, null);
		}
		Log.e("upload", "upload 1");
		// 如果RequestUpload请求为null，返回Error
		if (null == requestPack)
			return KssDef.KssAPIResult.Error;
		Log.e("upload", "upload 2");

		// 如果RequestUpload请求返回结果，有以下4种情况，则直接返回请求结果
		if (requestPack.State == KssDef.KssAPIResult.SpaceOver
				|| requestPack.State == KssDef.KssAPIResult.WriteNotPermited
				|| requestPack.State == KssDef.KssAPIResult.FileBeenlocked
				|| requestPack.State == KssDef.KssAPIResult.OK) {
			return requestPack.State;
		}
		Log.e("upload", "upload 3");

		if (null == requestPack.RequestInfo)
			return KssDef.KssAPIResult.Error;
		Log.e("upload", "upload 4");
		// 如果文件已经存在服务器指定目录上
		if (requestPack.State == KssDef.KssAPIResult.FileExist) {
			// 获取文件id,用于下次发送请求直接检验文件是否存在指定目录上,状态已经变为已经存在，需要重新执行创建流程。
			long fileId = requestPack.RequestInfo.getFileExistID();
			// The restart passes the returned file id as xid with isExist true, so the next round
			// uses the *_EXISTS URLs.
			return _uploadKSS(srcFile, onUpload, fileId, true, cursize);
		}
		Log.e("upload", "upload 5");
		KssDef.KssAPIResult ret = null;

		// Gives the data phase the resume offset taken from the TransItem.
		requestPack.RequestInfo.setCurSize(cursize);

		SybeDorMaster.UploadResultPack uploadResultPack = null;

		String handshakeUrl = getUrl(URLConstant.URI_SHAKEHAND);
		String blockDiff = getUrl(URLConstant.URI_REQUEST_UPLOAD_DIFF);
		String confirmUrl = getUrl(URLConstant.URI_REQUEST_UPLOAD_CONFIRM);
		
		String blockUpload = getUploadBlockUrl();
		// A zero-length file skips the data phase with a made-up OK result and goes straight to
		// commit.
		if (srcFile.length() == 0) {
			uploadResultPack = new SybeDorMaster.UploadResultPack();
			uploadResultPack.KssResult = KssDef.KssAPIResult.OK;
		} else if (requestPack.State != KssDef.KssAPIResult.BlockUploaded) {
			// 上传文件内容
			uploadResultPack = SybeDorMaster.uploadData(isTinyfile,
					isCrypto, header, mTransmitter, srcFile,
					requestPack, onUpload, handshakeUrl, blockDiff,
					blockUpload,confirmUrl);
			// Mapping null to Error keeps the comparisons below from seeing null.
			if (uploadResultPack.KssResult == null)
				uploadResultPack.KssResult = KssDef.KssAPIResult.Error;
			Log.e("upload", "upload 6");
			// 上传文件内容时文件要求重新创建
			if (uploadResultPack.KssResult == KssDef.KssAPIResult.NeedRequest) {
				// NeedRequest restarts with the same xid as an existing file, while
				// FileCreateExpired below restarts as a fresh creation.
				return _uploadKSS(srcFile, onUpload, xid, true, cursize);
			}
			Log.e("upload", "upload 7");
			// 上传文件内容时文件过期，需要重新创建。
			if (uploadResultPack.KssResult == KssDef.KssAPIResult.FileCreateExpired) {
				return _uploadKSS(srcFile, onUpload, xid, false, cursize);
			}
			Log.e("upload", "upload 8");
			// Before returning any other failure, the server is asked to roll back the prepared
			// file version.
			if (uploadResultPack.KssResult != KssDef.KssAPIResult.OK) {
				rollBack(requestPack);
				return uploadResultPack.KssResult;
			}
		}
		Log.e("upload", "upload 9");
		// 分块已上传完毕时没有上传结果，直接提交
		if (!isTinyfile && uploadResultPack != null
				&& uploadResultPack.KssResult != KssDef.KssAPIResult.OK) {
			Log.e("upload", "upload 11");
			rollBack(requestPack);
			return uploadResultPack.KssResult;
		}
		Log.e("upload", "upload 10");
		// 提交文件上传
		ret = SybeDorMaster.uploadCommit(isTinyfile, isCrypto, isTinyfile ? getUrl(URLConstant.URI_FILE_UPLOAD_TINY_COMMIT)
				: getUrl(URLConstant.URI_UPLOAD_COMMIT), header, mTransmitter, getToken(), srcFile,
				requestPack, onUpload, handshakeUrl, blockDiff,
				blockUpload,confirmUrl);
		// Only an OK commit means success. With a BlockUploaded state, the commit runs while
		// uploadResultPack is still null.
		if (ret == KssDef.KssAPIResult.OK) {
			return KssDef.KssAPIResult.OK;
		}

		// A failed commit on a tiny existing file restarts creation as a new file; on a tiny new
		// file it is reported as 503 so that uploadKSS retries it. A large file returns
		// Error in this case.
		if (!isTinyfile
				&& (uploadResultPack == null || uploadResultPack.KssResult != KssDef.KssAPIResult.FileCreateExpired)) {
			return KssDef.KssAPIResult.Error;
		} else if (isExist) {
			return _uploadKSS(srcFile, onUpload, xid, false, cursize);
		} else {
			throw new SybedorException(503, "upload commit error");
		}

	}
	
	/**
	 * 生成文件的分块信息。
	 * */
	public JSONArray getBlockInfo(File srcFile, Map<String, String> headers,
			String handshakeUrl) {
		FileInputStream srcFileIS = null;
		JSONArray blockInfo = null;
		// Any exception is printed and leaves blockInfo null, which the caller passes on to
		// requestUpload. The stream is closed in finally on every path.
		try {
			srcFileIS = new FileInputStream(srcFile);
			// 判断是否加密。
			if (isCrypto) {
				// 生成加密的文件分快信息。
				blockInfo = MasterHelper.genEncryRequestUploadJson(getUploadCipher(headers, handshakeUrl), srcFileIS);
			} else {
				blockInfo = MasterHelper.genRequestUploadJson(srcFileIS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			KssUtility.closeInputStream(srcFileIS);
		}
		return blockInfo;
	}

	/**
	 * 加密上传时，初始化需要的全局加密块（Cipher）。
	 * */
	private Cipher getUploadCipher(Map<String, String> headers, String handshakeUrl) {
		// 文件所属的父文件id
		long parentId = Long.parseLong(headers.get("parentId"));
		// These parses rely on _uploadKSS having stored numeric strings under parentId, domainId
		// and userXid. A missing key makes parseLong throw NumberFormatException, which the catch
		// below turns into a null return, as it does for any failure in the key exchange.
		long domainId = Long.parseLong(headers.get("domainId"));
		long userXid = Long.parseLong(headers.get("userXid"));
		// 客户端加密的时间
		long localTime = System.currentTimeMillis();
		// 随机数。
		String clientKey = UUID.randomUUID().toString().replaceAll("-", "");
		// The same clientKey, clientTime and ids sent here are fed into the decrypt cipher below.
		// The server's reply can only be decrypted with the exact values from this request.
		Map<String, Object> requstMap = new HashMap<String, Object>();
		requstMap.put("token", headers.get("X-Auth-Token"));
		requstMap.put("xid", parentId);
		requstMap.put("clientKey", clientKey);
		requstMap.put("clientTime", localTime);

		Cipher requestCipher = null;
		try {
			// 执行获取密钥的HttpRequest请求。
			KscHttpRequest httpRequest = SybeDorMaster
					._genSybedorAPIPost(headers, handshakeUrl,
							JSONObject.toJSONString(requstMap));
			// 返回服务端返回的HttpResponse内容
			KscHttpResponse response = mTransmitter.execute(httpRequest, 0);
			// 获取服务端返回的内容。
			String responseText = EntityUtils.toString(response.getResponse()
					.getEntity());
			Log.i("ksc", "file/upload/handshake 返回数据：" + responseText);
			JSONObject jsonObject = JSONObject.parseObject(responseText);
			int code = jsonObject.getIntValue("code");
			// The server returns the transfer key encrypted. A DECRYPT_MODE cipher built by
			// AESUtils from the client key, time, parent, domain and user ids recovers it, and the
			// plain key then builds the ENCRYPT_MODE cipher handed back to getBlockInfo.
			if (SybedorException.isOK(code)) {
				// 获取密钥密文。
				String cipherKey = jsonObject.getJSONObject("data").getString(
						"key");

				// 初始化请求的Cipher对象。
				Cipher cipher = AESUtils
						.initAESCipher(Cipher.DECRYPT_MODE, clientKey,
								localTime, parentId, domainId, userXid);
				// 返回密钥明文。
				String plainKey = AESUtils.decryptKey(cipher, cipherKey);
				// 传输过程使用的Cipher。
				requestCipher = AESUtils.initAESCipher(Cipher.ENCRYPT_MODE,
						plainKey);
			} else {
				// Thrown only to leave the try. The catch below swallows it like any other
				// failure, so the caller gets null rather than an exception.
				throw new SybedorException(503, "handshake接口错误！");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return requestCipher;
	}

	/**
	 * Runs the same handshake as getUploadCipher, but keyed on the item's file_id and the stored
	 * user and domain ids, and returns the decrypted key text instead of a cipher. Any failure,
	 * including a non-OK code, leaves the result null.
	 */
	public String getDownloadKEY(final TransItem ti) {
		// 文件id
		long fileId = ti.getLong("file_id");
		// 客户端加密的时间
		long localTime = System.currentTimeMillis();
		// 随机数。
		String clientKey = UUID.randomUUID().toString().replaceAll("-", "");
		long userXid = (Long) SPUtils.get(mContext, "user_xid", 0L);
		int domainId = (Integer) SPUtils.get(mContext, "domain_id", 0);
		Map<String, Object> requstMap = new HashMap<String, Object>();
		requstMap.put("token", mToken);
		requstMap.put("xid", fileId);
		requstMap.put("clientKey", clientKey);
		requstMap.put("clientTime", localTime);
		Map<String, String> header = new HashMap<String, String>();
		header.put("User-Agent", getUserAgent());
		header.put("Content-Type", "application/json");
		header.put("X-Auth-Token", mToken);
		
		// 密钥明文。
		String plainKey=null;
		try {
			// 执行获取密钥的HttpRequest请求。
			KscHttpRequest httpRequest = SybeDorMaster._genSybedorAPIPost(header,
					getUrl(URLConstant.URI_SHAKEHAND),
							JSONObject.toJSONString(requstMap));
			// 返回服务端返回的HttpResponse内容
			KscHttpResponse response = mTransmitter.execute(httpRequest, 0);
			// 获取服务端返回的内容。
			String responseText = EntityUtils.toString(response.getResponse()
					.getEntity());
			Log.i("ksc", "file/download/handshake 返回数据：" + responseText);
			JSONObject jsonObject = JSONObject.parseObject(responseText);
			int code = jsonObject.getIntValue("code");
			if (SybedorException.isOK(code)) {
				// 获取密钥密文。
				String cipherKey = jsonObject.getJSONObject("data").getString(
						"key");

				// 初始化请求的Cipher对象。
				Cipher cipher = AESUtils
						.initAESCipher(Cipher.DECRYPT_MODE, clientKey,
								localTime, fileId, domainId, userXid);
				// 返回密钥明文。
				plainKey = AESUtils.decryptKey(cipher, cipherKey);
			} else {
				throw new SybedorException(503, "handshake接口错误！");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return plainKey;
	}
	
	/**获取上传块拼装字符串
	 */
	private String getUploadBlockUrl() {
		// Example: host H, port 8080, path P gives "H:8080P"; with port 0 it gives "HP".
		StringBuilder sb = new StringBuilder();
		sb.append(UPLOAD_HOST).append(
				UPLOAD_PORT == 0 ? "" : ":" + UPLOAD_PORT).append(UPLOAD_PATH);
		return sb.toString();
	}
	
	/**获取下载块的拼装字符串
	 */
	private String getDownloadBlockUrl(){
		// Built like the upload URL: DOWNLOAD_HOST, then ":port" unless the port is 0, then
		// DOWNLOAD_PATH.
		StringBuilder sb = new StringBuilder();
		sb.append(DOWNLOAD_HOST).append(
				DOWNLOAD_PORT == 0 ? "" : ":" + DOWNLOAD_PORT).append(DOWNLOAD_PATH);
		return sb.toString();
	}
	

	/**
	 * 文件操作失败后，回滚文件。
	 * */
	private void rollBack(SybeDorMaster.RequestUploadResultPack requestPack)
			throws SybedorException {
		// count starts at 0 here, so the test sees 0, 1, 2 and 3: up to four attempts. A 503 on
		// the fourth finds count at 4 and is rethrown.
		int count = 0, counts = 3;
		while (counts >= count++) {
			try {
				// 组合Post数据。
				Map<String, Object> requstMap = new HashMap<String, Object>();
				// Callers reach this only after _uploadKSS has checked RequestInfo for null.
				requstMap.put("xid", requestPack.RequestInfo.getFileId());
				requstMap.put("token", mToken);
				requstMap.put("fileVer", requestPack.RequestInfo.getFileVersion());
				
				String requestBody = new JSONObject(requstMap).toString();
				HttpResponse response = post(getUrl(URLConstant.URI_UPLOAD_ROLLBACK),
						requestBody, null);
				// The parsed data is discarded. Only an exception counts, from a non-200 status or
				// a code other than "0".
				parserHttpResponse(response);
			} catch (SybedorException e) {
				if (e.getErrorCode() != 503 || count > 3) {
					throw e;
				}
				// 503错误时重试
				continue;
			}
			// 成功或者穷尽了各种方法之后
			break;
		}
	}

	/**
	 * Prefixes a relative URLConstant path with the stored api_url value.
	 */
	private String getUrl(final String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(API_HOST).append(url);
		return sb.toString();
	}

	public String getUserAgent() {
		String channel = null;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			// Channel comes from the manifest meta-data entry "channel". If the package lookup
			// fails, it stays null and no suffix is added.
			channel = applicationInfo.metaData.getString("channel");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Example: device id D, channel C, version V gives the fixed prefix followed by ";D_C;V";
		// without a channel, ";D;V".
		StringBuilder builder = new StringBuilder();
		builder.append("kingsoft-ecloud-android;").append(mDeviceId);
		if (!TextUtils.isEmpty(channel)) {
			builder.append("_").append(channel);
		}
		builder.append(";").append(mDefaultVersion);
		return builder.toString();
	}

}
