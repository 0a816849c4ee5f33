// A stand-in for the Xiaomi push SDK, written for this project (the SDK is not served by any registry): no push service runs.
package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * The result of a command (register, subscribe, ...) sent to the push service. None is ever
 * made here.
 */
public class MiPushCommandMessage {
	private String command;
	private List<String> commandArguments;
	private long resultCode;
	private String reason;

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}

	public long getResultCode() {
		return resultCode;
	}

	public String getReason() {
		return reason;
	}
}
