/*
 * Carries the description of one file across process boundaries as a Parcelable, so that
 * addDownloadTask can send arrays of them. writeToParcel writes seven fields in a fixed order, and
 * readFromParcel, reached through CREATOR, reads them back in that same order.
 */
package cn.ixdetor.android.kss;

import android.os.Parcel;
import android.os.Parcelable;

public class TransInfo implements Parcelable {

	public String mFileid = null;

	/**
	 * -1 until set by the seven-argument constructor or read from a parcel.
	 */
	public long mParentId = -1;
	public String mPath = null;

	public String mSha1 = null;
	public boolean mIsFolder = false;
	public long mFileVer;
	public long mFileSize;

	/**
	 * Package-private, so code outside this package builds instances only through the full
	 * constructor or CREATOR.
	 */
	TransInfo() {

	}

	private TransInfo(Parcel in) {
		readFromParcel(in);
	}

	public TransInfo(String fileId, long parentId, String sha1, String path,
			boolean isFolder, long fileVer, long fileSize) {
		this.mFileid = fileId;
		this.mParentId = parentId;
		this.mSha1 = sha1;
		this.mPath = path;
		this.mIsFolder = isFolder;
		this.mFileVer = fileVer;
		this.mFileSize = fileSize;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match writeToParcel field for field; a change to one without the other
	 * shifts every later value.
	 */
	private void readFromParcel(Parcel in) {
		this.mFileid = in.readString();
		this.mParentId = in.readLong();
		this.mSha1 = in.readString();
		this.mPath = in.readString();
		// Written as 1 or 0, so any positive value decodes as a folder.
		this.mIsFolder = in.readInt() > 0;
		this.mFileVer = in.readLong();
		this.mFileSize = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mFileid);
		dest.writeLong(this.mParentId);
		dest.writeString(this.mSha1);
		dest.writeString(this.mPath);
		dest.writeInt(mIsFolder ? 1 : 0);
		dest.writeLong(this.mFileVer);
		dest.writeLong(this.mFileSize);
	}

	/**
	 * Used by onTransact in ITransService, through createTypedArray, to rebuild the array sent
	 * with addDownloadTask.
	 */
	public static final Parcelable.Creator<TransInfo> CREATOR = new Parcelable.Creator<TransInfo>() {
		public TransInfo createFromParcel(Parcel in) {
			return new TransInfo(in);
		}

		public TransInfo[] newArray(int size) {
			return new TransInfo[size];
		}
	};
}
