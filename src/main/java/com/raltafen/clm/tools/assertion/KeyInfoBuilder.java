/*
 * Fills a fixed KeyInfo XML template with the four values AssertionSignature takes from the MICA
 * response, reusing AssertionBuilder's first-match placeholder substitution.
 */
package com.raltafen.clm.tools.assertion;

public class KeyInfoBuilder extends AssertionBuilder {

	/**
	 * The outer KeyInfo takes the xmldsig namespace of the enclosing Signature; values are
	 * inserted unescaped, and each must be non-null.
	 */
	private static final String KEY_INFO="<KeyInfo>            <KeyInfo xmlns=\"http://www.sesam-vitale.fr/xmldsig/2011/12/vitale\">                <Type>$Type$</Type>                <Nature>$Nature$</Nature>                <NumSerieLogique>$Num_serie$</NumSerieLogique>                <CleMere>$clef_mere$</CleMere>            </KeyInfo>\n        </KeyInfo>";
	
	public static String buildKeyInfo(String type, String nature, String numSerie,
			String cleMere) {

		

		StringBuilder keyInfo = new StringBuilder(KEY_INFO);
		remplace(keyInfo, "$Type$", type);
		remplace(keyInfo, "$Nature$", nature);
		remplace(keyInfo, "$Num_serie$", numSerie);
		remplace(keyInfo, "$clef_mere$", cleMere);
		return keyInfo.toString();
	}

}
