/*
 * Fills a fixed SAML 2.0 Assertion template by plain text substitution and can pass the text to
 * AssertionSignature, which returns it with a signature inserted. The result is then parsed into a
 * namespace-aware DOM, and the root element is returned. The generated ID goes both into the
 * template and to the signer, which needs it to reference the assertion.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MicaException;

import java.io.StringReader;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AssertionBuilder {

	/**
	 * Each $...$ placeholder occurs exactly once, since remplace substitutes only the first match.
	 */
	private static final String ASSERTION_BASE="<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"$ID$\" IssueInstant=\"$IssueInstant$\" Version=\"2.0\"><Issuer>$Issuer$</Issuer><Subject><NameID NameQualifier=\"$NameQualifier$\">$NameID$</NameID></Subject></Assertion>";

	public static Node buildAssertion(boolean withSignature, String issuer, String nameQualifier, String nameID, String resourceVitale) throws AssertionException, MicaException {
		StringBuilder assertion = new StringBuilder(ASSERTION_BASE);
		// The leading underscore keeps the ID a valid XML name, since a UUID may begin with a
		// digit.
		String id = "_" + UUID.randomUUID().toString();
		remplace(assertion,"$ID$", id);
		XMLGregorianCalendar date = DateUtils.INSTANCE.currentXMLDateUTC();
		remplace(assertion,"$IssueInstant$", date.toString());
		remplace(assertion,"$Issuer$", echapperXml(issuer));
		remplace(assertion,"$NameQualifier$", echapperXml(nameQualifier));
		remplace(assertion,"$NameID$", echapperXml(nameID));
		String completeAssertion = null;
		if (withSignature) {
			AssertionSignature signature = new AssertionSignature(assertion.toString(), id);
			completeAssertion = signature.signDocument(resourceVitale);
		} else {
			completeAssertion = assertion.toString();
		}
		Document docAssertion = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			docAssertion = db.parse(new InputSource(new StringReader(completeAssertion)));
			docAssertion.normalize();
		} catch (Throwable e) {
			throw new AssertionException("Erreur", e, new Object[0]);
		}

		// The template has no prolog or leading whitespace, so the first child is the Assertion
		// element.
		return docAssertion.getFirstChild();
	}

	private static String echapperXml(String valeur) {
		if (valeur == null) {
			return null;
		}
		StringBuilder resultat = new StringBuilder(valeur.length());
		for (int i = 0; i < valeur.length(); i++) {
			char c = valeur.charAt(i);
			switch (c) {
			case '&': resultat.append("&amp;"); break;
			case '<': resultat.append("&lt;"); break;
			case '>': resultat.append("&gt;"); break;
			// Quotes are escaped because NameQualifier goes inside a double-quoted attribute;
			// apostrophes need no escaping there.
			case '"': resultat.append("&quot;"); break;
			default: resultat.append(c);
			}
		}
		return resultat.toString();
	}

	static void remplace(StringBuilder texte, String aRemplacer, String nouveau) {
		// The placeholder must be present, since a missing one gives index -1 and replace throws;
		// a null replacement value also makes replace throw.
		int indexARemplacer=texte.indexOf(aRemplacer);
		int indexFinAremplacer=indexARemplacer + aRemplacer.length();
		texte.replace(indexARemplacer, indexFinAremplacer, nouveau);
	}

}
