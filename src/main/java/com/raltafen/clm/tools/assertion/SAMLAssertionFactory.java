/*
 * Builds SAML 2.0 assertions, signs them with a certificate and key, and returns them as DOM nodes
 * or as one-line Base64 strings of the serialised XML. In the card path, certificate and key come
 * from CryptoLibWrapper and the subject CN is checked against an optional expected id. The
 * assertion then gets a card-type NameQualifier and attributes and is signed with RSA-SHA256. In
 * the client path, the key comes from the key store named by javax.net.ssl system properties, is
 * checked against an optional client id, and signs with RSA-SHA1. Both paths marshal through the
 * JAXB marshaller and DOM factory built once in the constructor. Failures surface as
 * AssertionException, mostly with code TOOLS_ASS_000 and the cause's message.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.security.remote.SAMLData;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.AttributeType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Factory permettant d'obtenir des assertions
 */
public class SAMLAssertionFactory {

	/**
	 * Static so that the static assertionToString can log the serialised assertion too.
	 */
	private static Logger logger = Logger.getLogger(SAMLAssertionFactory.class);
	/**
	 * Built once in the constructor with the saml prefix mapper; marshall uses it whenever
	 * createMarshaller is false.
	 */
	private Marshaller m;
	/**
	 * Namespace-aware, with entity reference expansion turned off; marshall creates each empty
	 * target Document from it.
	 */
	private DocumentBuilderFactory dbf;
	/**
	 * Creates the SAML element and type objects and wraps them as JAXBElements so they marshal
	 * with their element names.
	 */
	private ObjectFactory oasisFactory = new ObjectFactory();
	/**
	 * Signs assertions built by the card path; createAssertionClient replaces it with a fresh
	 * instance on each call.
	 */
	private AssertionSigner assertionSigner;

	/**
	 * Creates the signer, the JAXB context for the SAML assertion package, the marshaller and the
	 * DOM factory. Any JAXB failure becomes TOOLS_ASS_000.
	 */
	public SAMLAssertionFactory() throws AssertionException {
		try {
			assertionSigner = new AssertionSigner();
			JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
			this.m = jc.createMarshaller();
			NamespacePrefixMapper mapper = new NamespacePrefixMapper() {

				@Override
				public String getPreferredPrefix(String namespaceUri, String suggestion,
						boolean requirePrefix) {
					// The assertion namespace is written with the prefix saml, giving
					// saml:Assertion; every other namespace keeps the prefix JAXB suggests.
					if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
						return "saml";
					}
					return suggestion;
				}

			};
			// This property name is known only to the JAXB reference implementation; another
			// implementation rejects it with PropertyException, caught below.
			this.m.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);
			this.dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets the marshalled DOM nodes carry their namespace URIs rather
			// than bare names.
			this.dbf.setNamespaceAware(true);
			this.dbf.setExpandEntityReferences(false);
		} catch (PropertyException e) {
			// PropertyException extends JAXBException, so it has to be caught first; both end in
			// the same code.
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Le certificat contient le login<br>
	 * On le met dans la balise nameId<br>
	 * L'attribut NameQualifier est l'OID extension GIP<br>
	 * 
	 * @return
	 * @throws AssertionException
	 */
	public String createAssertionPS() throws AssertionException {
		// No syncAppId and no expected id: the CN is not compared, no attribute is added, and the
		// DISPLAY_ALL_ERRORS mode is used.
		return this.createAssertionPS(null, null, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
	}
	
	public String createAssertionPS(String syncAppId, String cpsId) throws AssertionException  {
		try {
			// Any exception here, including a coded AssertionException such as TOOLS_ASS_001, is
			// logged and rethrown as a new AssertionException built from its message alone.
			return this.createAssertionPS(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new AssertionException(e.getMessage());
		}
	}
	
	public String createAssertionPS(String syncAppId, boolean displayAllErrors) throws AssertionException {
		// Same as the three-argument form but with no expected card id.
		return createAssertionPS(syncAppId, null, displayAllErrors);
	}
	
	private String createAssertionPS(String syncAppId, String cpsId, boolean displayAllErrors) throws AssertionException {
		// true selects DISPLAY_ALL_ERRORS, false selects DISPLAY_UNSIGNED_ERRORS; the chosen mode
		// is passed on to the next overload.
		if(displayAllErrors)
			return this.createAssertionPS(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
		return this.createAssertionPS(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_UNSIGNED_ERRORS);
	}

	private String createAssertionPS(String syncAppId, String cpsId, CryptoLibWrapper.Mode mode) throws AssertionException {

		try {
			logger.debug("syncAppId : " + syncAppId);
			// Certificate and private key come from the crypto library; the returned string is the
			// signed assertion, Base64-encoded.
			X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();
			PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();
			// getRdns lists RDNs from the right end of the DN, so if several CN entries exist, the
			// loop keeps the rightmost one.
			LdapName ln = new LdapName(signatureCertificate.getSubjectDN().getName());
			String cn = null;
			for (Rdn rdn : ln.getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					// The cast expects the CN value to be a String.
					cn = (String) rdn.getValue();
					break;
				}

			}

			// On vérifie que le cpsId correspond
			if (StringUtils.isNotEmpty(cpsId) && !cpsId.equals(cn)) {
				throw new AssertionException("TOOLS_ASS_001");
			}

			// A certificate without any CN is refused with the same code, even when no cpsId was
			// given.
			if (cn == null) {
				throw new AssertionException("TOOLS_ASS_001");
			}

			// The CN becomes the NameID value; syncAppId becomes an attribute only when it is
			// non-empty.
			SAMLData assertion = createAssertionPS(signatureCertificate, signaturePrivateKey, syncAppId, cn);

			// An AssertionException from the builder is not among the catch clauses, so it
			// propagates unchanged.
			return assertionToString(assertion.getAssertionPS());
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (CryptoLibException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (InvalidNameException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Transforme une assertion SAML en String encodée en Base64
	 * 
	 * @param node
	 *            noeud XML contenant l'assertion
	 * @return
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws UnsupportedEncodingException
	 */
	private static String assertionToString(Node node)
			throws TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException,
			UnsupportedEncodingException {
		// Identity transform of the node without an XML declaration, then Base64 of its UTF-8
		// bytes.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));

		String output = writer.getBuffer().toString();
		logger.debug(output);

		// Passing false to encodeBase64 means no line breaks every 76 characters. The Base64
		// output is pure ASCII, so reading it back as UTF-8 keeps the same characters.
		return new String(Base64.encodeBase64(output.getBytes("UTF-8"), false), "UTF-8");
	}

	public String createAssertionClient(String syncAppId, String clientId) throws AssertionException {
		try {
			logger.debug("syncAppId : " + syncAppId);
			// Requires four system properties: keyStore, keyStorePassword, privateKeyPassword and
			// key.alias, all under javax.net.ssl.
			InputStream keyStoreIn = new FileInputStream(new File(System.getProperty("javax.net.ssl.keyStore")));

			// On crée le keyStore
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				keystore.load(keyStoreIn, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
			} finally {
				// The stream is closed in the finally block, so it is closed even when load fails,
				// for example on a wrong password.
				keyStoreIn.close();
			}

			// Password necessaire
			KeyStore.PasswordProtection keyPassParam = new KeyStore.PasswordProtection(System
					.getProperty("javax.net.ssl.privateKeyPassword").toCharArray());

			// On récupère la clé privée ainsi que le certificat associé
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(
					System.getProperty("javax.net.ssl.key.alias"), keyPassParam);
			// The alias must name a private key entry; any other entry type fails the cast.
			PrivateKey pk = pkEntry.getPrivateKey();
			X509Certificate certificate = (X509Certificate) pkEntry.getCertificate();

			X500Principal principal = certificate.getSubjectX500Principal();

			X500Name x500name = new X500Name(principal.getName());
			// Bouncy Castle parse; the subject must hold at least one CN, since index 0 of an
			// empty array throws.
			RDN rCn = x500name.getRDNs(BCStyle.CN)[0];
			String cn = IETFUtils.valueToString(rCn.getFirst().getValue());

			// On vérifie que le clientId correspond
			if (StringUtils.isNotEmpty(clientId)) {
				// A non-empty clientId must equal the CN exactly, otherwise TOOLS_ASS_002; a null
				// or empty clientId skips the check.
				if (!cn.equals(clientId)) {
					throw new AssertionException("TOOLS_ASS_002");
				}
			}

			SAMLData assertion = createAssertionClient(certificate, pk, cn, syncAppId, clientId);

			// Same serialisation as assertionToString, but the XML is printed to standard output
			// instead of the debug log.
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(assertion.getAssertionPS()), new StreamResult(writer));

			String output = writer.getBuffer().toString();
			System.out.println(output);

			return new String(Base64.encodeBase64(output.getBytes("UTF-8"), false), "UTF-8");
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (FileNotFoundException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (CertificateException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (IOException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (KeyStoreException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (UnrecoverableEntryException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * @param cert : Certificat client SSL
	 * @param pk : Clé privée de la CLE SSL
	 * @param cn : cn (clientId) extrait du certificat client utilisé
	 * @param syncAppId : (Paramètre optionel) syncAppId
	 * @param client : (Paramètre optionel) client
	 * @return
	 * @throws AssertionException
	 */
	public SAMLData createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId,
			String client) throws AssertionException {

		try {

			long t1 = System.currentTimeMillis();

			AssertionType assertionType = oasisFactory.createAssertionType();
			UUID uuid = UUID.randomUUID();
			// XML ID values must not start with a digit, and a UUID string may, so the underscore
			// keeps the ID valid, e.g. "_3f2a…".
			String id = '_' + uuid.toString();
			assertionType.setID(id);
			assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
			assertionType.setVersion("2.0");
			NameIDType issuer = oasisFactory.createNameIDType();
			issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
			// Issuer is the certificate's issuer DN; the card path uses the signing certificate's
			// subject DN instead.
			issuer.setValue(cert.getIssuerDN().getName());
			assertionType.setIssuer(issuer);

			SubjectType subject = oasisFactory.createSubjectType();
			NameIDType nameIDType = oasisFactory.createNameIDType();
			// The client subject always carries the fixed NameQualifier "Software", with the CN as
			// its value.
			nameIDType.setNameQualifier("Software");
			nameIDType.setValue(cn);
			JAXBElement<NameIDType> nameID = oasisFactory.createNameID(nameIDType);
			subject.getContent().add(nameID);
			assertionType.setSubject(subject);
			
			// A non-empty syncAppId yields exactly one AttributeStatement holding a single
			// SyncAppId attribute.
			if (StringUtils.isNotEmpty(syncAppId)) {

				AttributeStatementType attributeStatement = new AttributeStatementType();
				AttributeType attribute = new AttributeType();
				attribute.setName("SyncAppId");
				attribute.getAttributeValue().add(syncAppId);
				attributeStatement.getAttributeOrEncryptedAttribute().add(attribute);
				assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
			}

			// With false, the shared marshaller and DOM factory from the constructor are used.
			Document doc = marshall(assertionType, false);
			assertionSigner = new AssertionSigner();
			// The same id given to the assertion's ID attribute is handed to the signer; this path
			// uses RSA-SHA1.
			assertionSigner.signAssertion(cert, pk, id, doc.getDocumentElement(),
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took " + (t2 - t1) + "ms");
			
			SAMLData samlData = new SAMLData();
			// The fresh document holds only the marshalled assertion, so its first child is the
			// assertion element.
			samlData.setAssertionPS(doc.getFirstChild());
			samlData.setAssertionPSDate(assertionType.getIssueInstant().toGregorianCalendar());
			samlData.setAssertionPSIssuer(assertionType.getIssuer().getValue());
			
			return samlData;
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}
	
	/**
	 * @param signatureCertificate certificat extrait du support utilisé pour générer l'assertion
	 * @param signaturePrivateKey clé privée extraite du support utilisé pour générer l'assertion
	 * @param syncAppId : Génère un attribut de assertion si non vide
	 * @param cpsId le NameId de l'assertion
	 * @return
	 * @throws AssertionException
	 */
	public SAMLData createAssertionPS(X509Certificate signatureCertificate,
											   PrivateKey signaturePrivateKey, String syncAppId, String cpsId) throws AssertionException{
		// An empty syncAppId leaves the map empty, so the builder adds no attribute statement.
		Map<String, String> attributes = new HashMap<>();
		if (StringUtils.isNotEmpty(syncAppId))
			attributes.put("SyncAppId", syncAppId);

		return createAssertionPS(signatureCertificate, signaturePrivateKey, cpsId, attributes);
	}

	/**
	 * Takes a Key rather than a PrivateKey, so callers can pass any key type the signer accepts.
	 */
	public SAMLData createAssertionPS(X509Certificate signatureCertificate,
									   Key signaturePrivateKey, String cpsId, Map<String, String> attributes) throws AssertionException {

		try {

			long t1 = System.currentTimeMillis();

			AssertionType assertionType = oasisFactory.createAssertionType();
			UUID uuid = UUID.randomUUID();
			String id = '_' + uuid.toString();
			assertionType.setID(id);
			assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
			assertionType.setVersion("2.0");
			NameIDType issuer = oasisFactory.createNameIDType();
			issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
			issuer.setValue(signatureCertificate.getSubjectDN().toString());
			assertionType.setIssuer(issuer);

			SubjectType subject = oasisFactory.createSubjectType();
			NameIDType nameIDType = oasisFactory.createNameIDType();

			String gipCardType = null;

			// Extension GIP indiquant le type de carte
			byte[] bytes = signatureCertificate.getExtensionValue("1.2.250.1.71.1.2.2");

			// Without the extension no Subject is set at all, so the cpsId does not appear in the
			// assertion.
			if ((bytes == null) || (bytes.length == 0)) {
				logger.debug("Ext GipCardType non trouvé");

			} else if (bytes.length != 5) {
				logger.error("Ext GipCardType invalide");
			} else {

				// The last of the five bytes selects the card type. For example, a value of 2
				// gives "CDE-CPE", which becomes the NameID's NameQualifier.
				switch (bytes[4]) {
					case 0:
						gipCardType = "CPS";
						break;
					case 1:
						gipCardType = "CPF";
						break;
					case 2:
						gipCardType = "CDE-CPE";
						break;
					case 3:
						gipCardType = "CPA";
						break;
					default:
						logger.error("GipCardType inconnu " + bytes[4]);
						// An unknown byte leaves the type null, so the Subject and cpsId are
						// omitted, as in the cases above.
						gipCardType = null;
						break;
				}

				if (gipCardType != null) {
					nameIDType.setNameQualifier(gipCardType);
					nameIDType.setValue(cpsId);
					JAXBElement<NameIDType> nameID = oasisFactory.createNameID(nameIDType);
					subject.getContent().add(nameID);
					assertionType.setSubject(subject);
				}
			}
			
			// Each map entry gets its own AttributeStatement with one single-valued attribute.
			// HashMap order is unspecified, so the statement order is not fixed. A null map adds
			// none.
			if (attributes != null) {
				for (String key : attributes.keySet()) {
					String value = attributes.get(key);
					AttributeStatementType attributeStatement = new AttributeStatementType();
					AttributeType attribute = new AttributeType();
					attribute.setName(key);
					attribute.getAttributeValue().add(value);
					attributeStatement.getAttributeOrEncryptedAttribute().add(attribute);
					assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
				}
			}

			Document doc = marshall(assertionType, false);
			// Signs with the signer field using RSA-SHA256; the id ties the signature to the
			// assertion's ID attribute.
			assertionSigner.signAssertion(signatureCertificate, signaturePrivateKey, id, doc.getDocumentElement(),
					"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion created in " + (t2 - t1) + "ms");

			SAMLData samlData = new SAMLData();
			samlData.setAssertionPS(doc.getFirstChild());
			samlData.setAssertionPSDate(assertionType.getIssueInstant().toGregorianCalendar());
			samlData.setAssertionPSIssuer(assertionType.getIssuer().getValue());

			return samlData;
		} catch (Exception e) {
			// As in the client builder, every failure ends up under TOOLS_ASS_000.
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * 
	 * @param nameId
	 * @param numSerie
	 * @param needToSign
	 * @param resourceVitale
	 * @return
	 * @throws AssertionException
	 */
	public Node createAssertionVitale(String nameId, String numSerie, boolean needToSign, String resourceVitale)
			throws AssertionException {

		try {
			// Delegates entirely to AssertionBuilder with the type label "VITALE"; only
			// MicaException is converted here.
			return AssertionBuilder.buildAssertion(needToSign, nameId, "VITALE", numSerie, resourceVitale);
		} catch (MicaException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Each call marshals into a brand-new Document whose single child is the assertion. With
	 * createMarshaller true, the method instead builds a fresh JAXB context and marshaller in
	 * fragment mode and uses a non-namespace-aware DOM factory.
	 */
	private Document marshall(AssertionType assertionType, boolean createMarshaller) throws AssertionException {
		try {
			JAXBElement<AssertionType> assertion = oasisFactory.createAssertion(assertionType);
			Marshaller marshaller = m;
			DocumentBuilderFactory docbf = dbf;

			if (createMarshaller) {

				assertion = new JAXBElement<AssertionType>(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"),
						AssertionType.class, assertionType);
				JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
				marshaller = jc.createMarshaller();
				marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
				docbf = DocumentBuilderFactory.newInstance();
				docbf.setNamespaceAware(false);
				docbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = docbf.newDocumentBuilder();
			Document doc = db.newDocument();
			doc.normalize();
			// Marshalling to a DOM node appends the assertion element as the document's root.
			marshaller.marshal(assertion, doc);

			return doc;
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}
}
