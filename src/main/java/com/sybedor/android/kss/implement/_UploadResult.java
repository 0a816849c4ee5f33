package com.sybedor.android.kss.implement;

import com.sybedor.android.kss.KssUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * The file meta of an upload and the commit meta of each block sent.
 */
class _UploadResult implements KssUpload.UploadResult {
	private String m_fileMeta;
	private final List<String> m_commitMetas = new ArrayList<String>();

	public void setFileMeta(String fileMeta) {
		m_fileMeta = fileMeta;
	}

	public void addCommitMeta(String commitMeta) {
		m_commitMetas.add(commitMeta);
	}
}
