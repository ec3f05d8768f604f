/*
 * Checks TSNAssertionFactory, which wraps a signed SAML assertion in a Response and returns it in
 * Base64. The assertion is signed either with the card that the cryptolib properties point to or
 * with a key taken from a PKCS#12 keystore. The tests cover the Issuer and NameID, the validity
 * window and the AuthnContext class chosen from the authentication mode.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.Fixtures.SAML;
import static com.raltafen.clm.tools.assertion.Fixtures.element;
import static com.raltafen.clm.tools.assertion.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

public class TSNAssertionFactoryTest {

	/**
	 * Prefix of the SAML 2.0 authentication context class URIs.
	 */
	private static final String CLASSES = "urn:oasis:names:tc:SAML:2.0:ac:classes:";

	@After
	public void removeCard() {
		System.clearProperty("cryptolib.carte");
		System.clearProperty("cryptolib.pin");
	}

	@Test
	public void assertionFromTheCard() throws Exception {
		KeyPair keys = Fixtures.rsa();
		// Card type 1 is the value the factory maps to the CPF qualifier.
		X509Certificate certificate = Fixtures.certificate(keys, "CN=899700000001,O=Test", 1);
		Fixtures.insertCard(keys, certificate);
		TSNAssertionFactory factory = new TSNAssertionFactory();

		Element response = Fixtures.parseBase64(factory.create("899700000001")).getDocumentElement();
		assertEquals("Response", response.getLocalName());
		Element assertion = element(response, SAML, "Assertion");
		assertEquals(certificate.getSubjectDN().toString(), text(assertion, SAML, "Issuer"));
		assertEquals("899700000001", text(assertion, SAML, "NameID"));
		assertEquals("CPF", element(assertion, SAML, "NameID").getAttribute("NameQualifier"));
		// An assertion made from the card always claims SmartcardPKI, with no mode passed in.
		assertEquals(CLASSES + "SmartcardPKI", text(assertion, SAML, "AuthnContextClassRef"));
		assertTrue(Fixtures.validSignature(assertion, certificate));

		Instant issued = Instant.parse(assertion.getAttribute("IssueInstant"));
		Element conditions = element(assertion, SAML, "Conditions");
		// NotBefore lies 600 s before IssueInstant and NotOnOrAfter 3000 s after it, so the window
		// is one hour. The 5 s delta allows for the clock moving during the test.
		assertEquals(-600, Duration.between(issued, Instant.parse(conditions.getAttribute("NotBefore"))).toMillis() / 1000.0, 5);
		assertEquals(3000, Duration.between(issued, Instant.parse(conditions.getAttribute("NotOnOrAfter"))).toMillis() / 1000.0, 5);

		assertEquals("TOOLS_ASS_001", assertThrows(AssertionException.class, () -> factory.create("899700000002")).getMessage());
	}

	@Test
	public void assertionFromAKeystore() throws Exception {
		KeyPair keys = Fixtures.rsa();
		X509Certificate certificate = Fixtures.certificate(keys, "CN=serveur,O=Test", null);
		String keystore = Fixtures.keystore(keys, certificate, "secret").getPath();
		TSNAssertionFactory factory = new TSNAssertionFactory();

		Element assertion = element(Fixtures.parseBase64(factory.create(keystore, "secret", "key", "user-1",
				TSNAssertionAuthentificationMode.CERTIFICATE)).getDocumentElement(), SAML, "Assertion");
		// From a keystore the Issuer is only the CN, "serveur", unlike the full subject DN used
		// for a card.
		assertEquals("serveur", text(assertion, SAML, "Issuer"));
		assertEquals("user-1", text(assertion, SAML, "NameID"));
		assertTrue(Fixtures.validSignature(assertion, certificate));

		// A wrong password gives TOOLS_ASS_004 followed by the parameters, so only the prefix is
		// compared.
		assertTrue(assertThrows(AssertionException.class, () -> factory.create(keystore, "wrong", "key", "user-1",
				TSNAssertionAuthentificationMode.CERTIFICATE)).getMessage().startsWith("TOOLS_ASS_004"));
	}

	@Test
	public void authentificationModeGivesTheContextClass() throws Exception {
		KeyPair keys = Fixtures.rsa();
		String keystore = Fixtures.keystore(keys, Fixtures.certificate(keys, "CN=serveur", null), "secret").getPath();
		TSNAssertionFactory factory = new TSNAssertionFactory();
		TSNAssertionAuthentificationMode[] modes = { TSNAssertionAuthentificationMode.LOGIN_PASSWORD,
				TSNAssertionAuthentificationMode.CERTIFICATE, TSNAssertionAuthentificationMode.CPS_CARD, null };
		// The index matches the modes array above. A null mode writes an empty
		// AuthnContextClassRef.
		String[] classes = { CLASSES + "Password", CLASSES + "SoftwarePKI", CLASSES + "SmartcardPKI", "" };
		for (int i = 0; i < modes.length; i++) {
			Element response = Fixtures.parseBase64(factory.create(keystore, "secret", "key", "user-1", modes[i])).getDocumentElement();
			assertEquals(classes[i], text(response, SAML, "AuthnContextClassRef"));
		}
	}
}
