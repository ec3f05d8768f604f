package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AudienceRestrictionType;
import oasis.names.tc.saml._2_0.assertion.AuthnContextType;
import oasis.names.tc.saml._2_0.assertion.AuthnStatementType;
import oasis.names.tc.saml._2_0.assertion.ConditionsType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectConfirmationDataType;
import oasis.names.tc.saml._2_0.assertion.SubjectConfirmationType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;
import oasis.names.tc.saml._2_0.protocol.ResponseType;
import oasis.names.tc.saml._2_0.protocol.StatusCodeType;
import oasis.names.tc.saml._2_0.protocol.StatusType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fabrique d'assertion SAML au format TSN. L'assertion est signée soit avec le certificat de signature de la
 * carte CPS, soit avec un certificat issu d'un keystore.
 * Une assertion est une réponse SAML de la forme (avant signature) :
 * <pre>
 * {@code
 * 
 * 	<saml2p:Response ID="_82b9a1eb-4f70-46b5-9d5b-8c4bc7a13ad8">
    <saml2:Issuer />
    <saml2p:Status>
        <saml2p:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success" />
    </saml2p:Status>
    <saml2:Assertion ID="_82b9a1eb-4f70-46b5-9d5b-8c4bc7a13ad8" IssueInstant="2015-04-09T15:54:33.851Z" Version="2.0">
        <saml2:Issuer Format="urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName">CN=TEST-PS L2,L=TEST-PS L2,OU=TEST-PS L2,O=TEST-PS L2,C=TEST-PS L2</saml2:Issuer>
        <saml2:Subject>
            <saml2:NameID NameQualifier="CPS">ID_NAT_PS</saml2:NameID>
            <saml2:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">
                <saml2:SubjectConfirmationData NotOnOrAfter="2015-04-09T16:44:33.851Z" />
            </saml2:SubjectConfirmation>
        </saml2:Subject>
        <saml2:Conditions NotBefore="2015-04-09T15:44:33.851Z" NotOnOrAfter="2015-04-09T16:44:33.851Z">
            <saml2:AudienceRestriction />
        </saml2:Conditions>
        <saml2:AuthnStatement AuthnInstant="2015-04-09T15:44:33.851Z" SessionIndex="_82b9a1eb-4f70-46b5-9d5b-8c4bc7a13ad8" SessionNotOnOrAfter="2015-04-09T15:44:33.851Z">
            <saml2:AuthnContext>
                <saml2:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI</saml2:AuthnContextClassRef>
            </saml2:AuthnContext>
        </saml2:AuthnStatement>
    </saml2:Assertion>
</saml2p:Response>
 }
 * </pre>
 *
 */
public class TSNAssertionFactory {
	private static Logger logger = Logger.getLogger(TSNAssertionFactory.class);
	
	/**
	 * Objet de création d'assertion SAML OASIS.
	 */
	private ObjectFactory oasisFactory = new ObjectFactory();
	
	/**
	 * Marshaller JAXB des réponses SAML.
	 */
	private Marshaller m;
	
	/**
	 * Factory de DocumentBuilder utilisée pour construire le document XML à signer. 
	 */
	private DocumentBuilderFactory dbf;
	
	/**
	 * Signeur d'assertion SAML OASIS.
	 */
	private AssertionSigner assertionSigner;
	
	/**
	 * Constructeur. Initialise le marshaller JAXB, le signeur d'assertion et la factory de DocumentBuilder.
	 * 
	 * @throws AssertionException
	 */
	public TSNAssertionFactory() throws AssertionException {
		try {
			assertionSigner = new AssertionSigner();
			
			JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.protocol");
			m = jc.createMarshaller();
			m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION,
					"urn:oasis:names:tc:SAML:2.0:protocol http://docs.oasis-open.org/security/saml/v2.0/saml-schema-protocol-2.0.xsd");
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		    // This mapper forces the saml2, samlp, ds, enc and xs prefixes. Any other namespace
		    // keeps the prefix JAXB suggests.
		    NamespacePrefixMapper mapper = new NamespacePrefixMapper() {
		        public String getPreferredPrefix(
		            String namespaceUri, String suggestion, boolean requirePrefix) {
		        	
		        	if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri))
		                return "saml2";
		            else if ("urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceUri))
		                return "samlp";
		            else if ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceUri))
		                return "ds";
		            else if ("http://www.w3.org/2001/04/xmlenc#".equals(namespaceUri))
		                return "enc";
		            else if ("http://www.w3.org/2001/XMLSchema".equals(namespaceUri))
		                return "xs";
		            else
		                return suggestion;
		                
		        }};
			// This property name belongs to the JAXB reference implementation. Another
			// implementation rejects it with a PropertyException, which becomes TOOLS_ASS_000.
			m.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);
			
			dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the later getElementsByTagNameNS lookup and for
			// the signature over namespaced elements.
			dbf.setNamespaceAware(true);
            // Entity references are not expanded in documents built from this factory.
            dbf.setExpandEntityReferences(false);
		} catch (PropertyException e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
		} catch(Throwable e) {
			logger.error(e.getMessage(), e);
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
		}
	}
	
	/**
	 * Crée une assertion TSN au format BASE64 à partir de la carte CPS. 
	 * 
	 * @return l'assertion SAML encodée en base64
	 * @throws AssertionException
	 */
	public String create() throws AssertionException {
		// A null userId skips the identity comparison with the card.
		return create(null);
	}

	/**
	 * Crée une assertion TSN à partir de la carte CPS, avec contrainte d'identité.
	 * 
	 * @param userId Identifiant attendu, comparé à celui de la carte CPS ; ignoré s'il est vide.
	 * @return l'assertion SAML encodée en base64
	 * @throws AssertionException
	 */
	public String create(String userId) throws AssertionException {
		logger.debug("TSNAssertionFactory(). userId = " + userId);
		
		try {
			long t1 = System.currentTimeMillis();

			CPSCard card = CryptoLibWrapper.readCard();
			String cpsId = card.getInfosPS().getIdNatPS();
			// A null or empty userId skips the identity check. A mismatch with the card's national
			// id raises TOOLS_ASS_001 before the signature key is read.
			if (StringUtils.isNotEmpty(userId) && !userId.equals(cpsId)) {
				throw new AssertionException("TOOLS_ASS_001");
			}

			X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();
			PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();
			// On the card path the Issuer is the full subject DN of the signature certificate,
			// whereas the keystore path keeps only the CN value.
			String issuerValue = signatureCertificate.getSubjectDN().toString();

			NameIDType nameIDType = oasisFactory.createNameIDType();
			
			String gipCardType = null;
			
			// Extension du certificat donnant le type de carte GIP
	        byte[] bytes = signatureCertificate.getExtensionValue("1.2.250.1.71.1.2.2");
			// The card type is read from a certificate extension. A missing or empty extension
			// only logs at debug level, and the NameID is then left without a qualifier or value.
			if (bytes == null || bytes.length == 0) {
				logger.debug("Ext GipCardType non trouvé");
			}
			else {
				// Only a value of exactly 5 bytes is accepted, and the card type is read from its
				// last byte.
				if (bytes.length != 5) {
					logger.error("Ext GipCardType invalide");
				} else {
					// Only the codes 0 to 3 are mapped. Any other code is logged and leaves
					// gipCardType null, so the NameID stays empty, as when the extension is
					// absent.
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
						gipCardType = null;
					}
				    if (gipCardType != null) {
						nameIDType.setNameQualifier(gipCardType);
						nameIDType.setValue(cpsId);
				    }
				}
			}

			String authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI";

			String output = makeAssertion(signaturePrivateKey, signatureCertificate, issuerValue, nameIDType,
					authnContextClassRef);
			// The XML is encoded as UTF-8 bytes and then Base64, so the returned string is plain
			// ASCII.
			String result = new String(Base64.encodeBase64(output.getBytes("UTF-8")), "UTF-8");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took " + (t2 - t1) + "ms");

			return result;
			
		} catch (DOMException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (CryptoLibException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (DatatypeConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		}
	}

	/**
	 * Sérialise une réponse SAML en XML avec JAXB.
	 * @param responseType réponse a sérialiser.
	 * @return le document XML.
	 * @throws ParserConfigurationException
	 * @throws JAXBException
	 */
	private Document marshall(ResponseType responseType) throws ParserConfigurationException, JAXBException {
		JAXBElement<ResponseType> jaxbObject = new oasis.names.tc.saml._2_0.protocol.ObjectFactory().createResponse(responseType);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		doc.normalize();
		// The response is marshalled straight into an empty DOM document, so the signer can work
		// on nodes rather than text.
		m.marshal(jaxbObject, doc);
		return doc;
	}
	
	/**
	 * Crée une assertion SAML en fonction des paramètres passés en entrée.
	 * 
	 * @param jksFile
	 *            fichier JKS contenant le certificat à utiliser pour la signature. Recherché d'abord dans le classpath
	 *            puis dans la fichier système si pas dans le classpath.
	 * @param jksPassword
	 *            mot de passe JKS.
	 * @param alias
	 *            alias du certificat en entrée.
	 * @param nameId
	 *            nameId choisi.
	 * @param authentificationMode
	 *            mode d'authentification classe un contexte.
	 * @return
	 *            l'assertion SAML encodée en base64
	 * @throws AssertionException.
	 */
	public String create(String jksFile, String jksPassword, String alias, String nameId, TSNAssertionAuthentificationMode authentificationMode)
			throws AssertionException {
		try {

			long t1 = System.currentTimeMillis();
			
			// The keystore is looked up on the classpath first. Only if it is not found there is
			// the name opened as a file path, and a missing file surfaces as an IOException
			// wrapped in TOOLS_ASS_004.
			InputStream keyStoreIn = this.getClass().getClassLoader().getResourceAsStream(jksFile);
			if (keyStoreIn == null) {
				keyStoreIn = new FileInputStream(jksFile);
			} 				
			else
				logger.debug("keystore : " + this.getClass().getClassLoader().getResource(jksFile));

			// The stream is closed in the finally block whether loading succeeds or fails.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				keystore.load(keyStoreIn, jksPassword.toCharArray());
			} finally {
				keyStoreIn.close();
			}

			// The keystore password is also used as the password of the key entry, so both must be
			// identical.
			KeyStore.PasswordProtection keyPassParam = new KeyStore.PasswordProtection(jksPassword.toCharArray());

			// The alias must name a private-key entry; the cast assumes it.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, keyPassParam);
			PrivateKey pk = pkEntry.getPrivateKey();
			X509Certificate certificate = (X509Certificate) pkEntry.getCertificate();

			X500Principal principal = certificate.getSubjectX500Principal();
			X500Name x500name = new X500Name(principal.getName());
			// Only the first CN of the subject is kept as the Issuer value. For example,
			// "CN=a,O=b" gives "a".
			RDN rCn = x500name.getRDNs(BCStyle.CN)[0];
			String issuerValue = IETFUtils.valueToString(rCn.getFirst().getValue());

			NameIDType nameIDType = oasisFactory.createNameIDType();
			nameIDType.setValue(nameId);

			// A mode that is null or not one of the three listed ones leaves the class reference
			// as an empty string.
			String authnContextClassRef = "";
			
			if (TSNAssertionAuthentificationMode.LOGIN_PASSWORD.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
			}
			else if (TSNAssertionAuthentificationMode.CERTIFICATE.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SoftwarePKI";
			}
			else if (TSNAssertionAuthentificationMode.CPS_CARD.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI";
			}
			
			logger.debug("authnContextClassRef : " + authnContextClassRef);
		
			String output = makeAssertion(pk, certificate, issuerValue, nameIDType, authnContextClassRef);
			
			// The encoding is the same as in the card-based create, so both paths return the same
			// kind of string.
			String result = new String(Base64.encodeBase64(output.getBytes("UTF-8")), "UTF-8");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took " + (t2 - t1) + "ms");

			return result;
		} catch (DOMException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (DatatypeConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (KeyStoreException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (CertificateException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (IOException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		} catch (UnrecoverableEntryException e) {
			throw new AssertionException("TOOLS_ASS_004", e, e.getMessage());
		}

	}
	
	/**
	 * Créé une assertion TSN signée par le porteur du certificat. 
	 * 
	 * @param pk
	 * 			clé privée de signature.
	 * @param certificate
	 * 			Certificat associé à la clé privée.
	 * @param issuerValue
	 * 			Valeur de l'émetteur de l'assertion SAML. Apparaît dans la balise Issuer de l'assertion et est
	 * 			dérivée du sujet du certificat.
	 * @param nameIDType
	 * 			Valeur de la balise NameId
	 * @param authnContextClassRef
	 * 			Classe de contexte d'authentification
	 * @return
	 * 			L'assertion TSN sous la forme d'une chaine de caractères, non encodée.
	 * @throws DatatypeConfigurationException
	 * @throws ParserConfigurationException
	 * @throws JAXBException
	 * @throws AssertionException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	private String makeAssertion(PrivateKey pk, X509Certificate certificate, String issuerValue,
			NameIDType nameIDType, String authnContextClassRef) throws DatatypeConfigurationException,
			ParserConfigurationException, JAXBException, AssertionException, TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException {
		AssertionType assertionType = oasisFactory.createAssertionType();
		UUID uuid = UUID.randomUUID();
		// XML identifiers must not start with a digit, and a UUID can. The underscore prefix keeps
		// the ID valid. The same id is reused as the Response ID and as the SessionIndex, and it
		// is the reference passed to the signer.
		String id = "_" + uuid.toString();
		assertionType.setID(id);
		// The issue instant comes from DateUtils, while the validity window below is computed from
		// a separate calendar.
		assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
		assertionType.setVersion("2.0");

		NameIDType issuer = oasisFactory.createNameIDType();
		issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		issuer.setValue(issuerValue);
		assertionType.setIssuer(issuer);

		SubjectType subject = oasisFactory.createSubjectType();
		JAXBElement<NameIDType> nameID = oasisFactory.createNameID(nameIDType);
		subject.getContent().add(nameID);
		assertionType.setSubject(subject);

		SubjectConfirmationType subjectConfirmationType = new SubjectConfirmationType();
		subjectConfirmationType.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subjectConfirmationType.setSubjectConfirmationData(new SubjectConfirmationDataType());
		// The validity window is computed on one mutable UTC calendar, so the order of the two add
		// calls matters. Start is now minus 10 minutes, and end is start plus 1 hour, that is now
		// plus 50 minutes. For example, issued at 15:54:33 gives NotBefore 15:44:33 and
		// NotOnOrAfter 16:44:33.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.add(GregorianCalendar.MINUTE, -10);
		XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		cal.add(GregorianCalendar.HOUR, 1);
		XMLGregorianCalendar endDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		// SubjectConfirmationData and Conditions share the same end date, so both expire together.
		subjectConfirmationType.getSubjectConfirmationData().setNotOnOrAfter(endDate);

		subject.getContent().add(oasisFactory.createSubjectConfirmation(subjectConfirmationType));

		assertionType.setConditions(new ConditionsType());

		assertionType.getConditions().setNotBefore(startDate);
		assertionType.getConditions().setNotOnOrAfter(endDate);

		// An AudienceRestriction with no audience is added, as in the sample shown on the class.
		assertionType.getConditions().getConditionOrAudienceRestrictionOrOneTimeUse()
				.add(new AudienceRestrictionType());

		AuthnStatementType authnStatementType = new AuthnStatementType();
		authnStatementType.setAuthnInstant(startDate);
		authnStatementType.setSessionIndex(assertionType.getID());
		authnStatementType.setSessionNotOnOrAfter(startDate);
		authnStatementType.setAuthnContext(new AuthnContextType());

		authnStatementType.getAuthnContext().getContent()
				.add(oasisFactory.createAuthnContextClassRef(authnContextClassRef));

		assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(authnStatementType);

		ResponseType responseType = new ResponseType();

		responseType.setID(id);
		responseType.getAssertionOrEncryptedAssertion().add(assertionType);
		// The Response Issuer is an empty NameID; only the Assertion Issuer carries a value.
		responseType.setIssuer(new NameIDType());
		responseType.setStatus(new StatusType());
		responseType.getStatus().setStatusCode(new StatusCodeType());
		// The status is always Success. Failures are reported through AssertionException, never
		// through the SAML status.
		responseType.getStatus().getStatusCode().setValue("urn:oasis:names:tc:SAML:2.0:status:Success");

		Document doc = marshall(responseType);

		// The Assertion element is looked up by namespace URI and local name in the marshalled
		// DOM. This relies on the namespace-aware builder and on the response carrying exactly one
		// assertion, so item(0) is that assertion. Signing has to run on this DOM after
		// marshalling and before the document is serialised, or the signature would not be part of
		// the output.
		Node assertionNode = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);

		assertionSigner.signAssertion(certificate, pk, assertionType.getID(), (Element) assertionNode,
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.getBuffer().toString();
	}
}
