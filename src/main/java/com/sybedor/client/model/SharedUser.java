package com.sybedor.client.model;

import java.util.List;

/**
 * A user and the folders that user shares.
 */
public class SharedUser {
	public long id;
	/** Of SharedFolder. */
	public List folders;
}
