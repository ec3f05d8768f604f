/*
 * Drives SAMLAssertionFactory through each kind of assertion it builds: healthcare-professional
 * (PS) assertions from the card or from a given certificate and key, client assertions from the
 * javax.net.ssl keystore, and Vitale assertions either unsigned or signed by a card file. Card and
 * keystore settings pass through system properties, which clearProperties resets after every test.
 * Signatures are checked against the test key, either with the JDK XML signature API or by
 * rebuilding the canonical bytes and digest by hand.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.Fixtures.DSIG;
import static com.raltafen.clm.tools.assertion.Fixtures.SAML;
import static com.raltafen.clm.tools.assertion.Fixtures.element;
import static com.raltafen.clm.tools.assertion.Fixtures.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.raltafen.clm.security.remote.SAMLData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAMLAssertionFactoryTest {

	/**
	 * System properties are shared by the whole JVM, so a card or keystore left set by one test
	 * would be picked up by the next one.
	 */
	@After
	public void clearProperties() {
		for (String name : new String[] { "cryptolib.carte", "cryptolib.pin", "javax.net.ssl.keyStore",
				"javax.net.ssl.keyStorePassword", "javax.net.ssl.privateKeyPassword", "javax.net.ssl.key.alias" }) {
			System.clearProperty(name);
		}
	}

	@Test
	public void assertionPSFromTheCard() throws Exception {
		KeyPair keys = Fixtures.rsa();
		// Card type 0 puts the extension value that the factory maps to the CPS qualifier, and the
		// CN becomes the holder's national id read from the card.
		X509Certificate certificate = Fixtures.certificate(keys, "CN=899700000001,O=Test", 0);
		Fixtures.insertCard(keys, certificate);
		SAMLAssertionFactory factory = new SAMLAssertionFactory();

		// createAssertionPS returns the assertion XML in Base64. With no application id, no
		// Attribute element is written.
		Element assertion = Fixtures.parseBase64(factory.createAssertionPS()).getDocumentElement();
		assertEquals("899700000001", text(assertion, SAML, "NameID"));
		assertEquals("CPS", element(assertion, SAML, "NameID").getAttribute("NameQualifier"));
		assertNull(element(assertion, SAML, "Attribute"));
		assertTrue(Fixtures.validSignature(assertion, certificate));

		// With an application id, one attribute named SyncAppId carries it.
		assertion = Fixtures.parseBase64(factory.createAssertionPS("app", "899700000001")).getDocumentElement();
		assertEquals("SyncAppId", element(assertion, SAML, "Attribute").getAttribute("Name"));
		assertEquals("app", text(assertion, SAML, "AttributeValue"));

		// The national id differs from the card holder's CN, so creation fails. AssertionException
		// adds nothing to the code when no parameters are given, so the message is exactly
		// TOOLS_ASS_001.
		assertEquals("TOOLS_ASS_001", assertThrows(AssertionException.class,
				() -> factory.createAssertionPS("app", "899700000002")).getMessage());
	}

	@Test
	public void assertionPSFromACertificate() throws Exception {
		KeyPair keys = Fixtures.rsa();
		X509Certificate certificate = Fixtures.certificate(keys, "CN=899700000001,O=Test", 0);
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("SyncAppId", "app");
		attributes.put("Role", "medecin");

		// LinkedHashMap keeps the order in which the attributes were inserted.
		SAMLData data = new SAMLAssertionFactory().createAssertionPS(certificate, keys.getPrivate(), "899700000001", attributes);
		Element assertion = (Element) data.getAssertionPS();
		// The Issuer is the subject DN in its toString form, not the CN alone.
		assertEquals(certificate.getSubjectDN().toString(), text(assertion, SAML, "Issuer"));
		// Two map entries give two AttributeStatement elements, one for each attribute.
		assertEquals(2, assertion.getElementsByTagNameNS(SAML, "AttributeStatement").getLength());
		assertTrue(Fixtures.validSignature(assertion, certificate));
	}

	@Test
	public void cardTypeGivesTheNameQualifier() throws Exception {
		KeyPair keys = Fixtures.rsa();
		SAMLAssertionFactory factory = new SAMLAssertionFactory();
		// Indexed by the card-type extension value: 0 CPS, 1 CPF, 2 CDE-CPE, 3 CPA.
		String[] qualifiers = { "CPS", "CPF", "CDE-CPE", "CPA" };
		for (int type = 0; type < qualifiers.length; type++) {
			// The key pair stays the same on every pass and only the extension value changes, so
			// the qualifier can only come from that extension.
			X509Certificate certificate = Fixtures.certificate(keys, "CN=899700000001", type);
			Element assertion = (Element) factory.createAssertionPS(certificate, keys.getPrivate(), null, "899700000001").getAssertionPS();
			assertEquals(qualifiers[type], element(assertion, SAML, "NameID").getAttribute("NameQualifier"));
		}
	}

	@Test
	public void assertionClient() throws Exception {
		KeyPair keys = Fixtures.rsa();
		X509Certificate certificate = Fixtures.certificate(keys, "CN=client-app,O=Test", null);
		File keystore = Fixtures.keystore(keys, certificate, "secret");
		// The client key is read from these four standard SSL properties. The alias "key" is the
		// one Fixtures.keystore writes.
		System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		System.setProperty("javax.net.ssl.privateKeyPassword", "secret");
		System.setProperty("javax.net.ssl.key.alias", "key");
		SAMLAssertionFactory factory = new SAMLAssertionFactory();

		Element assertion = Fixtures.parseBase64(factory.createAssertionClient("app", "client-app")).getDocumentElement();
		assertEquals("Software", element(assertion, SAML, "NameID").getAttribute("NameQualifier"));
		assertEquals("client-app", text(assertion, SAML, "NameID"));
		// The certificate is self-signed, so its issuer DN equals its subject DN. getName gives
		// the RFC 2253 form.
		assertEquals(certificate.getIssuerDN().getName(), text(assertion, SAML, "Issuer"));
		assertEquals("app", text(assertion, SAML, "AttributeValue"));
		// The client assertion uses RSA-SHA1, which is why validSignature turns off secure
		// validation.
		assertEquals(DSIG + "rsa-sha1", element(assertion, DSIG, "SignatureMethod").getAttribute("Algorithm"));
		assertTrue(Fixtures.validSignature(assertion, certificate));

		// A name that differs from the certificate's CN is refused with TOOLS_ASS_002.
		assertEquals("TOOLS_ASS_002", assertThrows(AssertionException.class,
				() -> factory.createAssertionClient("app", "other-app")).getMessage());
		// A null name falls back to the certificate's CN.
		assertion = Fixtures.parseBase64(factory.createAssertionClient("app", null)).getDocumentElement();
		assertEquals("client-app", text(assertion, SAML, "NameID"));
		// The keystore file must be closed once it has been read. isOpen is always false where
		// /proc/self/fd does not exist, so this check only means something on Linux.
		assertFalse(Fixtures.isOpen(keystore));
	}

	@Test
	public void unsignedVitaleAssertion() throws Exception {
		// The issuer holds & and <, which must come back unchanged after being escaped in the XML.
		// The card path may be null when no signature is asked for.
		Element assertion = (Element) new SAMLAssertionFactory().createAssertionVitale("Dupont & <Fils>", "12345", false, null);
		assertEquals("Dupont & <Fils>", text(assertion, SAML, "Issuer"));
		assertEquals("12345", text(assertion, SAML, "NameID"));
		assertEquals("VITALE", element(assertion, SAML, "NameID").getAttribute("NameQualifier"));
		assertNull(element(assertion, DSIG, "Signature"));
	}

	@Test
	public void signedVitaleAssertion() throws Exception {
		// Santuario must be initialised before Canonicalizer.getInstance can find its algorithms.
		Init.init();
		Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		Map<String, String> algorithms = new LinkedHashMap<>();
		// Maps each Vitale card type to the SignatureMethod URI that the factory must write for
		// it.
		algorithms.put("V1IGEA", "http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20");
		algorithms.put("V1SCOT", "http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6");
		algorithms.put("V2", "http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256");
		KeyPair keys = Fixtures.rsa();
		SAMLAssertionFactory factory = new SAMLAssertionFactory();
		for (Map.Entry<String, String> type : algorithms.entrySet()) {
			// The accented letter and the apostrophe check that the signed bytes survive encoding
			// and escaping.
			Element assertion = (Element) factory.createAssertionVitale("Hélène D'Artagnan", "12345", true, vitaleCard(keys, type.getKey()).getPath());

			// The enveloped Signature must sit directly after Issuer and before Subject.
			Node signature = element(assertion, SAML, "Issuer").getNextSibling();
			assertEquals("Signature", signature.getLocalName());
			assertEquals(SAML, signature.getNextSibling().getNamespaceURI());
			assertEquals("Subject", signature.getNextSibling().getLocalName());
			assertEquals(type.getValue(), element(assertion, DSIG, "SignatureMethod").getAttribute("Algorithm"));
			// Nature and CleMere are copied from the card response into the Vitale namespace.
			assertEquals("N1", text(assertion, "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale", "Nature"));
			assertEquals("CM", text(assertion, "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale", "CleMere"));

			// The hand check only works because MICA signs a SHA-256 DigestInfo with NONEwithRSA,
			// which gives the same bytes as SHA256withRSA over the canonical SignedInfo.
			ByteArrayOutputStream signedInfo = new ByteArrayOutputStream();
			c14n.canonicalizeSubtree(element(assertion, DSIG, "SignedInfo"), signedInfo);
			Signature rsa = Signature.getInstance("SHA256withRSA");
			rsa.initVerify(keys.getPublic());
			rsa.update(signedInfo.toByteArray());
			assertTrue(rsa.verify(Base64.getMimeDecoder().decode(text(assertion, DSIG, "SignatureValue"))));

			// Removing Signature does what the enveloped-signature transform does. The exclusive
			// canonical form of what is left must hash to DigestValue.
			byte[] digestValue = Base64.getDecoder().decode(text(assertion, DSIG, "DigestValue"));
			assertion.removeChild(signature);
			ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
			c14n.canonicalizeSubtree(assertion, unsigned);
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(unsigned.toByteArray()), digestValue);
		}
	}

	/**
	 * Writes a card file in the properties format that MICA reads. cle is the PKCS#8 key in
	 * Base64, and the other values are only copied into the response.
	 */
	private static File vitaleCard(KeyPair keys, String type) throws Exception {
		Properties card = new Properties();
		card.setProperty("type", type);
		card.setProperty("nature", "N1");
		card.setProperty("numSerieLogique", "0001");
		card.setProperty("cleMere", "CM");
		card.setProperty("cle", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
		File file = File.createTempFile("vitale", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			card.store(out, null);
		}
		return file;
	}
}
