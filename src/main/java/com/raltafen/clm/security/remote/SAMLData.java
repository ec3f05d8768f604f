/*
 * Holds one signed SAML assertion as a DOM node, with its issue date and issuer string. Each
 * setter stores the reference it is given and each getter returns it as stored, with no checks, so
 * any field stays null until it is set.
 */
package com.raltafen.clm.security.remote;

import java.util.GregorianCalendar;

import org.w3c.dom.Node;

/**
 * Assertion SAML signée, avec sa date d'émission et son émetteur.
 */
public class SAMLData {

	/**
	 * The tests cast this node straight to Element and search it for Issuer and Signature, so the
	 * assertion element itself is stored here.
	 */
	private Node assertionPS;

	private GregorianCalendar assertionPSDate;

	private String assertionPSIssuer;

	public Node getAssertionPS() {
		return assertionPS;
	}

	public void setAssertionPS(Node assertionPS) {
		this.assertionPS = assertionPS;
	}

	public GregorianCalendar getAssertionPSDate() {
		return assertionPSDate;
	}

	public void setAssertionPSDate(GregorianCalendar assertionPSDate) {
		this.assertionPSDate = assertionPSDate;
	}

	public String getAssertionPSIssuer() {
		return assertionPSIssuer;
	}

	public void setAssertionPSIssuer(String assertionPSIssuer) {
		this.assertionPSIssuer = assertionPSIssuer;
	}
}
