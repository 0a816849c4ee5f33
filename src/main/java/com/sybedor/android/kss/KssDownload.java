package com.sybedor.android.kss;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.client.exception.SybedorException;

import java.io.IOException;
import java.util.Map;

/** Kssext. **/
public interface KssDownload {

	KssDef.KssAPIResult download(DownloadTransControl downloadCtr, Map<String, String> header) throws Exception;

	/** 针对request的返回结果进行解析 **/
	public interface RequestDownloadInfo {
		
		void parseInfo(JSONObject json) throws SybedorException;

		/** 判断结果 **/
		KssDef.KssAPIResult getResult();
		
		/**
		 * For the object returned by SybeDorMaster.requestDownload, token and xid are the
		 * arguments of that request, assigned after the response is parsed.
		 */
		public String getToken();
		
		public long getXid();
		
		/** 获取文件所占带的总块数 **/
		int getBlockCount();
		
		/** 获取文件大小 **/
		long getFileSize();
		
		/** 同步调整文件大小 **/
		void setFileSize(long value);
		
		int getBlockMax();
		
		/** 获取文件版本号 **/
		long getFileVerson();
		
		Map<Integer,BlockDownloadInfo> getBlockInfoMap();
	}
	
	public interface BlockDownloadInfo {
		
		public JSONObject getHeader();
		
		public int getBlockIndex();
		
		public String getBlockStub();
		
		public String getSHA1();
	}
	
	/** 对写入数据进行处理 **/
	public interface DownloadTransControl {
		
		/**
		 * Passed to setEndState to report how a transfer ended.
		 */
		public enum EndState {Completed,Interrupt,Transing,DataCorrupted};
		
		int addData(int blockIdx, byte[] data, int len) throws IOException;
		
		/** 结束状态 **/
		void setEndState(EndState state);
		
		/** 返回开始写的位置 **/
		int getStartPos();
		/** 返回当前写的位置 **/
		int getCurPos();
		
		void renameBlock(int blockIndex);
	}

}
