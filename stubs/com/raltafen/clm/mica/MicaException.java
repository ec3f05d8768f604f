// Stand-in for the Vitale card reader library: see the README.
package com.raltafen.clm.mica;

public class MicaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MicaException(String message, Throwable cause) {
		super(message, cause);
	}
}
