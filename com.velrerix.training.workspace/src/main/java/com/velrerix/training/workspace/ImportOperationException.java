/*
 * Unchecked error raised when a workspace setup step cannot complete.
 */
package com.velrerix.training.workspace;

public class ImportOperationException extends RuntimeException {

	public ImportOperationException(String msg) {
		super(msg);
	}

}
