/*
 * Writes downloaded data into per-block temp files named after the target plus "_<idx>", and
 * renames a finished block to add ".ok". init resets the state and computes the resume point: the
 * count of ".ok" files is the start block, and the length of that block's partial file is the byte
 * offset. addData opens a new stream whenever the block index changes, closing the previous one.
 * When append is false, opening a stream first deletes every finished block file.
 */
package com.sybedor.android.kss.implement;

import com.sybedor.android.kss.KssDownload.DownloadTransControl;
import com.sybedor.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class KPDownloadTransControl implements DownloadTransControl {
	private int m_curPos = 0; // 当前要写的位置, 注意不一定是数据大小
	/**
	 * Counts finished blocks, not bytes.
	 */
	private int m_startPos = 0;// StartPos > 0 表示是断点续传
	private int currentIdx = 0;
	private boolean append = true;
	private String fileName;

	private EndState m_endState = EndState.Transing;

	private OutputStream m_outputStream = null;
	private CipherOutputStream m_cipherOutputStream = null;
	Cipher cipher = null;

	@Override
	public int getStartPos() {
		return m_startPos;
	}

	@Override
	public int addData(int idx, byte[] data, int len) throws IOException {
		// Switching to another block index closes the current file and opens that block's file.
		if (m_outputStream == null) {
			genOutputStream(idx);
		}
		if (idx != currentIdx) {
			genOutputStream(idx);
		}
		m_outputStream.write(data, 0, len);
		// The position keeps growing across blocks and is only reset by init.
		m_curPos += len;
		return len;
	}

	@Override
	public void setEndState(EndState es) {
		m_endState = es;
	}

	public int setStartPos() {
		// Example: with a.bin_0.ok, a.bin_1.ok and a.bin_2.ok present, the start is block 3 and
		// a.bin_3 is looked up as the partial file.
		File dir = new File(fileName).getParentFile();
		final String filename = new File(fileName).getName();
		final File[] okFiles = getFinishedBlockFiles();
		File[] partFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals(filename + "_" + okFiles.length);// 文件名开始匹配
			}
		});
		m_startPos = okFiles.length;
		if (partFiles.length > 0) {
			// Only the partial file of the next block to write is matched and measured.
			m_curPos = (int) partFiles[0].length();// 设置开始位置
		}else{
			m_curPos = 0;
		}
		return m_startPos;
	}

	public File[] getFinishedBlockFiles() {
		File dir = new File(fileName).getParentFile();
		final String filename = new File(fileName).getName();
		File[] okFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(filename)
						&& name.endsWith(".ok");
			}
		});
		return okFiles;
	}

	@Override
	public int getCurPos() {
		return m_curPos;
	}

	public void init(String filePath, boolean append)
			throws FileNotFoundException {
		_init();
		this.append = append;
		this.fileName = filePath;
		setStartPos();
	}

	private void genOutputStream(int idx) throws FileNotFoundException {
		close();
		File file = new File(this.fileName + "_" + idx);
		// Without append, earlier finished blocks are deleted, so a fresh download does not mix
		// with old results.
		if (!this.append) {
			File[] okFiles = getFinishedBlockFiles();
			for (File okFile : okFiles) {
				Log.i("ksc", okFile.getName() + "删除！in method genOutputStream");
				okFile.delete();
			}
		}
		this.setBlockId(idx);
		// In append mode an existing partial file is continued, which matches the offset found by
		// setStartPos.
		m_outputStream = new FileOutputStream(file, this.append);
		Log.i("ksc", "创建临时文件：" + file.getAbsolutePath() + ":" + file.exists());
	}

	@Override
	public void renameBlock(int idx) {
		Log.i("ksc", "****************renameBlock***********" + this.fileName + "_"
				+ idx);
		File file = new File(this.fileName + "_" + idx);
		// The ".ok" suffix is what getFinishedBlockFiles counts on the next init.
		file.renameTo(new File(file.getAbsolutePath()
				+ ".ok"));
	}

	public void close() {
		try {
			if (m_outputStream != null) {
				m_outputStream.flush();
				m_outputStream.close();
			}
		} catch (Exception e) {
			// 关闭失败时忽略
		}
	}

	private void _init() {
		m_curPos = 0;
		m_startPos = 0;

		m_endState = EndState.Transing;
		m_outputStream = null;
		m_cipherOutputStream = null;
	}

	public void setBlockId(int blockId) {
		currentIdx = blockId;
	}
}
