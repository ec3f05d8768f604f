package com.raltafen.clm.tools.assertion;

import java.util.Base64;

/**
 * SignedInfo d'une signature XML enveloppée, référençant l'élément d'identifiant id. Chaque
 * élément est écrit avec sa balise de fin, comme le veut la forme canonique exclusive.
 */
public class AssertionSignedInfo {

	private static final String XMLDSIG_NS = " xmlns=\"http://www.w3.org/2000/09/xmldsig#\"";

	private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	private String signedInfo;

	/**
	 * The document is not read: digestValue is its digest, computed by the caller.
	 */
	public AssertionSignedInfo(String document, String id, String signatureAlgorithm, String digestAlgorithm, byte[] digestValue) {
		// This starts after the opening tag, so get and getC14n differ only in the namespace
		// declaration. Empty elements keep explicit end tags, since canonical form has no
		// self-closing tags.
		signedInfo = "<CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></CanonicalizationMethod>"
				+ "<SignatureMethod Algorithm=\"" + signatureAlgorithm + "\"></SignatureMethod>"
				+ "<Reference URI=\"#" + id + "\"><Transforms>"
				+ "<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></Transform>"
				+ "<Transform Algorithm=\"" + EXC_C14N + "\"></Transform></Transforms>"
				+ "<DigestMethod Algorithm=\"" + digestAlgorithm + "\"></DigestMethod>"
				+ "<DigestValue>" + Base64.getEncoder().encodeToString(digestValue) + "</DigestValue>"
				+ "</Reference></SignedInfo>";
	}

	/**
	 * SignedInfo as placed inside the Signature element, which declares the namespace.
	 */
	public String get() {
		return "<SignedInfo>" + signedInfo;
	}

	/**
	 * Exclusive canonical form of the same element: the bytes that are hashed and signed.
	 */
	public String getC14n() {
		// Canonicalizing SignedInfo alone carries the inherited xmldsig namespace onto it, so
		// hashing the get() text instead would not verify.
		return "<SignedInfo" + XMLDSIG_NS + ">" + signedInfo;
	}
}
