/*
 * Checked exception that the policy interfaces' allow methods declare for refusing a tunnel,
 * binding or connection. Each constructor passes its arguments straight to Exception.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public class PolicyRefusalException extends Exception {

	private static final long serialVersionUID = -7101770876562195356L;

	public PolicyRefusalException() {
		super();
	}

	public PolicyRefusalException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public PolicyRefusalException(String message, Throwable cause) {
		super(message, cause);
	}

	public PolicyRefusalException(String message) {
		super(message);
	}

	public PolicyRefusalException(Throwable cause) {
		super(cause);
	}

}
