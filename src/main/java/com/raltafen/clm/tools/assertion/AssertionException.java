package com.raltafen.clm.tools.assertion;

import java.util.Arrays;

/**
 * Erreur de construction ou de signature d'une assertion. Le message est le code d'erreur
 * (TOOLS_ASS_xxx), suivi des paramètres s'il y en a.
 */
public class AssertionException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssertionException(String message) {
		super(message);
	}

	public AssertionException(String code, Throwable cause, Object... params) {
		// With no params the message is the bare code, which tests compare exactly; params follow
		// after a space, as "TOOLS_ASS_004 [x]".
		super(params.length == 0 ? code : code + " " + Arrays.toString(params), cause);
	}
}
