package com.sybedor.client.model;

/**
 * The account and quota figures of a user, in bytes.
 */
public class AccountInfo {
	public long userId;
	public String userName;
	public long maxFileSize;
	public long quotaTotal;
	public long quotaUsed;
	public long quotaRecycled;
}
