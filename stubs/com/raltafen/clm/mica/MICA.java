// Stand-in for the Vitale card reader library: see the README. A card is a properties file with
// the keys type, nature, numSerieLogique, cleMere and cle (its RSA private key, PKCS#8, Base64);
// resourceVitale is the path of that file, and the system property mica.carte names the card in
// the default reader.
package com.raltafen.clm.mica;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class MICA {

	public String getTypeCarte() throws MicaException {
		return getTypeCarte(System.getProperty("mica.carte"));
	}

	public String getTypeCarte(String resourceVitale) throws MicaException {
		return lireCarte(resourceVitale).getProperty("type");
	}

	public MicaResponse signeAssertion(byte[] digest) throws MicaException {
		return signeAssertion(System.getProperty("mica.carte"), digest);
	}

	/**
	 * Signs a SHA-256 digest: PKCS#1 v1.5 over its DigestInfo, as SHA256withRSA over the data.
	 */
	public MicaResponse signeAssertion(String resourceVitale, byte[] digest) throws MicaException {
		Properties carte = lireCarte(resourceVitale);
		try {
			Signature rsa = Signature.getInstance("NONEwithRSA");
			rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(carte.getProperty("cle")))));
			rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded());
			return new MicaResponse(rsa.sign(), carte.getProperty("type"), carte.getProperty("nature"),
					carte.getProperty("numSerieLogique"), carte.getProperty("cleMere"));
		} catch (Exception e) {
			throw new MicaException("the card cannot sign", e);
		}
	}

	private Properties lireCarte(String resourceVitale) throws MicaException {
		try (InputStream in = new FileInputStream(resourceVitale)) {
			Properties carte = new Properties();
			carte.load(in);
			return carte;
		} catch (Exception e) {
			throw new MicaException("no card in the reader: " + resourceVitale, e);
		}
	}
}
