package com.sybedor.client.exception;

/**
 * A failure on the client side, carrying a result code like SybedorException.
 */
public class ClientException extends SybedorException {

	public ClientException(int resultCode, String message) {
		super(resultCode, message);
	}
}
