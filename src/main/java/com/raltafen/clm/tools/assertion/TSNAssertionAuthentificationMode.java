package com.raltafen.clm.tools.assertion;

/**
 * Mode d'authentification extrait de l'assertion
 */
public enum TSNAssertionAuthentificationMode {

	/**
	 * Order matters if ordinals are stored or compared. Append new modes at the end.
	 */
	LOGIN_PASSWORD, CERTIFICATE, CPS_CARD
}
