/*
 * IOException subtype that the tunnel manager's creation methods declare, so callers can handle it
 * with other I/O errors. Its constructors only forward to IOException.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import java.io.IOException;

public class TunnelException extends IOException {

	private static final long serialVersionUID = -6689662205876167345L;

	public TunnelException() {
		super();
	}

	public TunnelException(String message) {
		super(message);
	}

	public TunnelException(Throwable cause) {
		super(cause);
	}

	public TunnelException(String message, Throwable cause) {
		super(message, cause);
	}
}
