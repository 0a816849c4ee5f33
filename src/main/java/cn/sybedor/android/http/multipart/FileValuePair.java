/*
 * Pairs a form-field name with a file so it can be passed wherever a NameValuePair is expected.
 * getValue reports only the file's base name, while equality and hashing combine the name and the
 * whole File.
 */
package cn.sybedor.android.http.multipart;

import android.text.TextUtils;

import java.io.File;

import org.apache.http.NameValuePair;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.LangUtils;

public class FileValuePair implements Cloneable, NameValuePair {

	private String name;
	private File file;

	public FileValuePair() {
	}

	public FileValuePair(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		// Needs a non-null file; the no-argument constructor leaves it null.
		return file.getName();
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		// Capacity hint for the buffer: 12 covers the 11 characters of "=File[path=" plus the
		// closing "]". The name must be non-null.
		int len = name.length();
		if (file != null) {
			len += file.getPath().length() + 12;
		}
		CharArrayBuffer buffer = new CharArrayBuffer(len);
		buffer.append(name);
		if (file != null) {
			buffer.append("=File[path=");
			buffer.append(file.getPath());
			buffer.append("]");
		}
		return buffer.toString();
	}

	@Override
	public boolean equals(Object object) {
		boolean ret = false;
		if (object != null) {
			if (this == object) {
				ret = true;
			} else if (object instanceof FileValuePair) {
				FileValuePair that = (FileValuePair) object;
				// Both helpers treat two nulls as equal, so two empty pairs compare equal.
				ret = TextUtils.equals(this.name, that.name)
						&& LangUtils.equals(this.file, that.file);
			}
		}
		return ret;
	}

	@Override
	public int hashCode() {
		int hash = LangUtils.HASH_SEED;
		hash = LangUtils.hashCode(hash, this.name);
		hash = LangUtils.hashCode(hash, this.file);
		return hash;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy, so the clone shares the same File and String references.
		return super.clone();
	}

}
