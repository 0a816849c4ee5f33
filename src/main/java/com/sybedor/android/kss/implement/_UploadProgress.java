package com.sybedor.android.kss.implement;

import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssUpload;

/**
 * Counts the bytes of an upload from the request's current size. The count is written back to the
 * request, so the next group of blocks goes on from it.
 */
class _UploadProgress {
	private KssUpload.RequestUploadInfo m_info;
	private KssDef.OnUpDownload m_listener;

	public void init(KssUpload.RequestUploadInfo info, KssDef.OnUpDownload listener) {
		m_info = info;
		m_listener = listener;
	}

	/**
	 * Returns false when the listener asks to cancel.
	 */
	public boolean TransBytes(int len) {
		long done = m_info.getCurSize() + len;
		m_info.setCurSize(done);
		return m_listener == null || m_listener.onTransData(done, m_info.getFileSize());
	}
}
