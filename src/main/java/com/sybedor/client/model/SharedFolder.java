package com.sybedor.client.model;

/**
 * A shared folder. Its path holds the share id after a '|', for example "|12/docs".
 */
public class SharedFolder {
	public String path;
}
