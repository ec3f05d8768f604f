// Stand-in for the CPS card library: see the README. The card is the PKCS#12 file named by the
// system property cryptolib.carte, opened with the PIN in cryptolib.pin; its private-key entry is
// the signature key and certificate, and the CN of that certificate is the holder's national id.
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.CPSCard;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CryptoLibWrapper {

	public enum Mode {
		DISPLAY_ALL_ERRORS, DISPLAY_UNSIGNED_ERRORS
	}

	public static CPSCard readCard() throws CryptoLibException {
		X509Certificate certificate = getSignatureCertificate();
		try {
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return new CPSCard(rdn.getValue().toString());
				}
			}
		} catch (InvalidNameException e) {
			throw new CryptoLibException("card unreadable", e);
		}
		throw new CryptoLibException("no holder id on the card", null);
	}

	public static X509Certificate getSignatureCertificate() throws CryptoLibException {
		return (X509Certificate) signatureEntry().getCertificate();
	}

	public static PrivateKey getSignaturePrivateKey() throws CryptoLibException {
		return signatureEntry().getPrivateKey();
	}

	private static KeyStore.PrivateKeyEntry signatureEntry() throws CryptoLibException {
		String carte = System.getProperty("cryptolib.carte");
		String pin = System.getProperty("cryptolib.pin", "");
		try (InputStream in = new FileInputStream(carte)) {
			KeyStore card = KeyStore.getInstance("PKCS12");
			card.load(in, pin.toCharArray());
			for (String alias : Collections.list(card.aliases())) {
				if (card.isKeyEntry(alias)) {
					return (KeyStore.PrivateKeyEntry) card.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
				}
			}
			throw new IllegalStateException("no signature key on the card");
		} catch (Exception e) {
			throw new CryptoLibException("no card in the reader: " + carte, e);
		}
	}
}
