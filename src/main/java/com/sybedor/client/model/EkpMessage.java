package com.sybedor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message pushed to the user. Type 0 is a common message and type 1 a system message.
 */
public class EkpMessage implements Parcelable {
	private String msgId;
	private int type;
	private String title;
	private String content;
	private String from;
	private String time;

	public String getMsgId() {
		return msgId;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getFrom() {
		return from;
	}

	public String getTime() {
		return time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msgId);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(from);
		dest.writeString(time);
	}

	public static final Creator<EkpMessage> CREATOR = new Creator<EkpMessage>() {
		@Override
		public EkpMessage createFromParcel(Parcel source) {
			EkpMessage msg = new EkpMessage();
			msg.msgId = source.readString();
			msg.type = source.readInt();
			msg.title = source.readString();
			msg.content = source.readString();
			msg.from = source.readString();
			msg.time = source.readString();
			return msg;
		}

		@Override
		public EkpMessage[] newArray(int size) {
			return new EkpMessage[size];
		}
	};
}
