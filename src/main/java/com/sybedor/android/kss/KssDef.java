package com.sybedor.android.kss;

/**
 * Transfer constants and the types shared by the upload and download code.
 */
public class KssDef {

	/**
	 * Size of one server block. Files up to this size take the tiny upload path (EkpSybedorAPI),
	 * larger ones are cut into blocks of this size, and a download is merged from parts of it.
	 */
	public static final int BLOCKSIZE = 4 * 1024 * 1024;

	/** Read buffer for block bodies; divides 65536. */
	public static final int CHUNKSIZE_MIN = 8 * 1024;

	public static final int DOWNLOAD_BUFFER = 8 * 1024;

	/** Attempts per chunk or block before a transfer gives up. */
	public static final int NET_RETRY_TIMES = 3;

	public enum KssAPIResult {
		OK, Error, Cancel, ServerError, NeedRequest, NetTimeout, DataCorrupted, SpaceOver,
		DeviceSpaceOver, WriteNotPermited, FileBeenlocked, FileExist, FileNotExist,
		FileNameInvalid, FileCreateExpired, BlockUploaded
	}

	public enum NetState {
		Wifi, MN3G
	}

	public interface OnUpDownload {
		/**
		 * Reports the bytes done so far; returning false cancels the transfer.
		 */
		boolean onTransData(long progress, long total);
	}
}
