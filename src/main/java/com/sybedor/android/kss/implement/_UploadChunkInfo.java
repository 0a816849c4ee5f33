package com.sybedor.android.kss.implement;

/**
 * Commit meta of one uploaded block.
 */
class _UploadChunkInfo {
	private String m_commitMeta;

	public String getCommitMeta() {
		return m_commitMeta;
	}
}
