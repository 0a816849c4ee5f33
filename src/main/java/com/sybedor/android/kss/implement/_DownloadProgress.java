/*
 * Tracks one download's progress. init seeds the count with the bytes already present, so a
 * resumed download reports from there. Each TransBytes adds a chunk and asks the listener, and
 * startTrans clears the cancel flag.
 */
package com.sybedor.android.kss.implement;

import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.KssDownload;

/**
 * Counts the bytes of a download and latches a cancel once the listener returns false.
 */
class _DownloadProgress {
	private long m_done;
	private long m_total;
	private KssDef.OnUpDownload m_listener;
	private boolean m_canceled;

	public void init(long curSize, KssDownload.RequestDownloadInfo info,
			KssDef.OnUpDownload listener) {
		m_done = curSize;
		m_total = info.getFileSize();
		m_listener = listener;
	}

	public void startTrans(KssDownload.DownloadTransControl control) {
		m_canceled = false;
	}

	public void TransBytes(int len) {
		// From curSize 4194304, TransBytes(8192) reports 4202496 against the file size.
		m_done += len;
		if (m_listener != null && !m_listener.onTransData(m_done, m_total)) {
			m_canceled = true;
		}
	}

	public boolean getIsCanceled() {
		return m_canceled;
	}
}
