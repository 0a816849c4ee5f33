package com.sybedor.client.model;

import java.util.List;

/**
 * The users who share folders with the current user.
 */
public class SharedFolderList {
	/** Of SharedUser. */
	public List users;
}
