/*
 * Produces an enveloped XML Signature on a DOM SAML assertion with a supplied certificate and
 * private key, using the Java XML Digital Signature API. signAssertion picks the first loadable
 * signature provider and builds a SignedInfo with one SHA-256 reference to the assertion's ID. It
 * then attaches the certificate as X509Data and signs in place, inserting the Signature element
 * into the assertion. The constructor separately prepares a JAXB marshaller for the SAML assertion
 * package with a saml prefix, plus a namespace-aware DocumentBuilderFactory. Setup failures map to
 * TOOLS_ASS_000 and caught signing failures to TOOLS_ASS_005.
 */
package com.raltafen.clm.tools.assertion;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssertionSigner {
    private static Logger logger = Logger.getLogger(AssertionSigner.class);

    private Marshaller m;
    private DocumentBuilderFactory dbf;

    private static final String JDK_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
    private static final String APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.apache.xml.dsig.internal.dom.XMLDSigRI";
    private static final String APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI";

    public AssertionSigner() throws AssertionException {
        try {
            // The context is built from the classes in the oasis.names.tc.saml._2_0.assertion
            // package, so they must be on the classpath.
            JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
            this.m = jc.createMarshaller();

            NamespacePrefixMapper mapper = new NamespacePrefixMapper()
            {
                @Override
                public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
                    // Only the SAML assertion namespace is forced to the saml prefix; other
                    // namespaces keep the prefix the marshaller suggests.
                    if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
                        return "saml";
                    }
                    return suggestion;
                }
            };

            // This property is read by the JAXB reference implementation whose
            // NamespacePrefixMapper class is imported above.
            this.m.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);

            this.dbf = DocumentBuilderFactory.newInstance();
            this.dbf.setNamespaceAware(true);
            this.dbf.setExpandEntityReferences(false);
        }
        catch (PropertyException e) {
            throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
        }
        catch (JAXBException e) {
            throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
        }
    }

    private Provider getProvider(String providerClassName) {
        // When the jsr105Provider system property is set, it overrides the class name given, so
        // every call then tries that same class.
        String providerName = System.getProperty("jsr105Provider", providerClassName);
        Provider provider = null;
        try {
            Constructor<?> noArgConstructor = Class.forName(providerName).getDeclaredConstructor();
            provider = (Provider)noArgConstructor.newInstance();
            logger.debug(String.format("Provider loaded : %s", providerClassName));
        }
        catch (Throwable e) {
            logger.error(String.format("Error loading %s", providerClassName));
        }
        return provider;
    }

    public void signAssertion(X509Certificate signatureCertificate, Key signaturePrivateKey, String id, Element assertionElement, String algorithm) throws AssertionException {
        try {
            // Load the first available XML signature provider

            Provider provider = getProvider(APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS);
            // Candidates are tried in order: the Apache JCP class, then the Apache class, then the
            // JDK internal class.
            if (provider == null) {
                provider = getProvider(APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS);
                if (provider == null) {
                    provider = getProvider(JDK_SIGNATURE_FACTORY_PROVIDER_CLASS);
                }
            }

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);

            List<Transform> transforms = new ArrayList<Transform>();
            transforms.add(fac.newTransform(
                    "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                    (TransformParameterSpec) null));
            // The enveloped-signature transform drops the Signature element from the referenced
            // content before exclusive canonicalization, so inserting the signature does not
            // change the digested bytes.
            transforms.add(fac.newTransform(
                    "http://www.w3.org/2001/10/xml-exc-c14n#",
                    (TransformParameterSpec) null));

            // The "#" + id URI points at the assertion through its ID attribute, whose value must
            // equal id.
            Reference ref = fac.newReference("#" + id,
                    fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),
                    transforms, null, null);

            // Create the canonicalization and signature methods
            CanonicalizationMethod canoMethod = fac.newCanonicalizationMethod(
                    "http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null);
            // algorithm is a signature method URI; the provider rejects an unknown one with
            // NoSuchAlgorithmException, reported as TOOLS_ASS_005.
            SignatureMethod signMethod = fac.newSignatureMethod(algorithm, null);

            // Create the SignedInfo
            SignedInfo signedInfo = fac.newSignedInfo(canoMethod, signMethod,
                    Collections.singletonList(ref));

            // Create an X509Data holding the signature certificate
            KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();

            // Only the signing certificate is placed in KeyInfo, not a certificate chain.
            X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(signatureCertificate));
            // Create a KeyInfo and add the X509Data to it

            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

            NodeList nodeList = assertionElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
            // The assertion must contain a SAML NameID; with none, item(0) is null and the later
            // getParentNode call throws NullPointerException.
            Element elNameID = (Element)nodeList.item(0);

            // A DOM built without a schema does not treat ID as an ID attribute, so it is declared
            // here for the reference URI to resolve; DOMException follows if the element lacks an
            // ID attribute.
            assertionElement.setIdAttribute("ID", true);

            // Create a DOMSignContext with the private key; the signature is inserted
            // into the assertion just before the element holding the NameID
            DOMSignContext valContext = new DOMSignContext(signaturePrivateKey, assertionElement, elNameID.getParentNode());

            // Signing computes the reference digest and signature value, then adds the Signature
            // into the assertion at the position set in the context.
            XMLSignature sig = fac.newXMLSignature(signedInfo, keyInfo);

            // Sign the document
            sig.sign(valContext);
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
        }
        catch (DOMException e) {
            throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
        }
        catch (MarshalException e) {
            throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
        }
        catch (XMLSignatureException e) {
            throw new AssertionException("TOOLS_ASS_005", e, new Object[] { e.getMessage() });
        }

    }

    private static final String VITALE_NS = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";

}
