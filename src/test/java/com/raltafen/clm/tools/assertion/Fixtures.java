package com.raltafen.clm.tools.assertion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keys, certificates and keystores made in code, and the checks the tests share.
 */
class Fixtures {

	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Self-signed; a cardType other than null adds the card-type extension, a DER ENUMERATED.
	 */
	static X509Certificate certificate(KeyPair keys, String dn, Integer cardType) throws Exception {
		// The certificate is valid from one minute ago (60000 ms) for one hour (3600000 ms), so
		// small clock gaps do not fail the tests.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
				new X500Name(dn), keys.getPublic());
		if (cardType != null) {
			// The tests read types 0 to 3 as CPS, CPF, CDE-CPE and CPA.
			builder.addExtension(new ASN1ObjectIdentifier("1.2.250.1.71.1.2.2"), false, new ASN1Enumerated(cardType));
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/**
	 * A PKCS#12 file holding the key under alias "key", with one password for the store and the key.
	 */
	static File keystore(KeyPair keys, X509Certificate certificate, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store; setKeyEntry throws before a store is loaded.
		store.load(null, null);
		store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
		File file = File.createTempFile("keystore", ".p12");
		// The file is removed when the JVM exits, not when the test ends.
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
		return file;
	}

	/**
	 * Whether this process still holds the file open; false where there is no /proc/self/fd.
	 */
	static boolean isOpen(File file) throws IOException {
		File canonical = file.getCanonicalFile();
		File[] descriptors = new File("/proc/self/fd").listFiles();
		// listFiles gives null where /proc/self/fd is missing, so the check then always answers
		// false.
		for (File descriptor : descriptors == null ? new File[0] : descriptors) {
			// Each entry links to an open file, and getCanonicalFile resolves the link, so a match
			// means a descriptor still points at this file.
			if (canonical.equals(descriptor.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts a card holding this key and certificate in the reader of the CPS card stand-in.
	 */
	static void insertCard(KeyPair keys, X509Certificate certificate) throws Exception {
		// The store and the key share the PIN 1234, since the card is opened with cryptolib.pin
		// for both.
		System.setProperty("cryptolib.carte", keystore(keys, certificate, "1234").getPath());
		System.setProperty("cryptolib.pin", "1234");
	}

	static Document parseBase64(String base64) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for the getElementsByTagNameNS lookups and for signature
		// validation.
		dbf.setNamespaceAware(true);
		// The MIME decoder accepts line breaks inside the Base64 text.
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	static String text(Element scope, String namespace, String name) {
		return element(scope, namespace, name).getTextContent();
	}

	static Element element(Element scope, String namespace, String name) {
		// This returns the first match in document order, or null, in which case text throws
		// NullPointerException.
		return (Element) scope.getElementsByTagNameNS(namespace, name).item(0);
	}

	/**
	 * Validates the enveloped signature of the assertion against the certificate's key.
	 */
	static boolean validSignature(Element assertion, X509Certificate certificate) throws Exception {
		// Declaring ID as an XML ID lets the Reference URI "#..." resolve; without it the signed
		// element cannot be found.
		assertion.setIdAttribute("ID", true);
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), element(assertion, DSIG, "Signature"));
		// The client assertion is signed with RSA-SHA1, which secure validation refuses.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		return signature.validate(context);
	}
}
