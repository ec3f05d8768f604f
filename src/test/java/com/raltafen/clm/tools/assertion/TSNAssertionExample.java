package com.raltafen.clm.tools.assertion;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Example: makes a TSN assertion signed with a keystore's key and prints its XML.
 * Arguments: keystore file, its password, key alias, nameId.
 */
public class TSNAssertionExample {

	public static void main(String[] args) throws AssertionException {
		// Fewer than four arguments throw ArrayIndexOutOfBoundsException.
		String assertion = new TSNAssertionFactory().create(args[0], args[1], args[2], args[3],
				TSNAssertionAuthentificationMode.CERTIFICATE);
		// The factory returns Base64, so decoding it as UTF-8 prints the XML itself.
		System.out.println(new String(Base64.getDecoder().decode(assertion), StandardCharsets.UTF_8));
	}
}
