/*
 * Signs an assertion string through the MICA card service and splices an XML Signature element
 * into it as text. The SHA-256 of the whole unsigned string feeds AssertionSignedInfo. The SHA-256
 * of that SignedInfo's canonical form is sent to MICA, whose response supplies both the signature
 * bytes and the fields for KeyInfo. The signature-method URI is picked from the card type, and
 * resourceVitale selects the same MICA overload in both calls, the one without it when it is null.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.mica.MicaResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.log4j.Logger;

public class AssertionSignature {

	private static final Logger log = Logger.getLogger(AssertionSignature.class);

	private String doc;

	private String id;

	public AssertionSignature(String document, String id) {
		doc = document;
		this.id = id;
	}

	public String signDocument(String resourceVitale) throws AssertionException, MicaException {
		log.debug(">> signDocument");
		// Construction du signedInfo

		byte[] digestValue = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The reference digest covers the UTF-8 bytes of the text as given, before any
			// signature is inserted.
			digestValue = md.digest(doc.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionException("Digest Algorithm SHA-256 non suporté");
		}

		AssertionSignedInfo signedInfo = new AssertionSignedInfo( doc, id, findAlgo(resourceVitale),
				"http://www.w3.org/2001/04/xmlenc#sha256", digestValue);

		log.debug("signedInfo : " + signedInfo.get());

		// Signature
		MicaResponse response = signWithMica( signedInfo.getC14n().getBytes(), resourceVitale);
		// MICA returns raw signature bytes, which the Signature element carries as base64 text.
		String signatureValue = "<SignatureValue>" + Base64.getEncoder().encodeToString(response.getSignature()) + "</SignatureValue>";

		String keyInfo = KeyInfoBuilder.buildKeyInfo(response.getTypeVitale(), response.getNature(), 
				response.getNumSerieLogique(), response.getCleMere());
		String signature ="<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo.get() + signatureValue + keyInfo +"</Signature>";

		log.debug("XML Signature : " + signature);

		StringBuilder signedDoc = new StringBuilder(doc);
		// The Signature lands immediately before <Subject>, after Issuer, so the text must contain
		// that tag; an index of -1 would make insert throw.
		signedDoc.insert(signedDoc.indexOf("<Subject>"), signature);

		log.debug("Document signé : " + signedDoc.toString());
		log.debug("<< signDocument");
		return signedDoc.toString();
	}

	private String findAlgo(String resourceVitale) throws AssertionException {
		try {
			MICA mica = new MICA();
			String typeCarte;
			if (resourceVitale != null) {
				typeCarte = mica.getTypeCarte(resourceVitale);

			} else {
				typeCarte = mica.getTypeCarte();
			}
			String algorithm;
			// V1IGEA is tested before V1SCOT, and a card type containing neither falls back to the
			// V2 URI.
			if (typeCarte.contains("V1IGEA")) {
				algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20";
			} else {
				if (typeCarte.contains("V1SCOT")) {
					algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6";
				} else {
					algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256";
				}

			}
			return algorithm;
		} catch (MicaException e) {
			// A failed card-type lookup becomes an AssertionException, whereas a MicaException
			// thrown while signing propagates unchanged.
			throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
		}
	}

	private MicaResponse signWithMica(byte[] toSign, String resourceVitale) throws MicaException, AssertionException  {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// MICA is given the SHA-256 of the canonical SignedInfo bytes rather than the bytes
			// themselves.
			byte[] digestToSign = md.digest(toSign);

			MicaResponse response;
			MICA mica = new MICA();
			if(resourceVitale==null){
				response = mica.signeAssertion(digestToSign);
			} else {
				response = mica.signeAssertion(resourceVitale,digestToSign);
			}
			return response;
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
		}
	}

}
