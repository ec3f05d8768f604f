// Stand-in for the CPS card library: see the README.
package com.raltafen.clm.cryptolib;

public class CryptoLibException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoLibException(String message, Throwable cause) {
		super(message, cause);
	}
}
