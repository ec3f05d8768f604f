// Stand-in for the CPS card library: see the README.
package com.raltafen.clm.cryptolib.model;

public class CPSCard {

	private InfosPS infosPS;

	public CPSCard(String idNatPS) {
		infosPS = new InfosPS(idNatPS);
	}

	public InfosPS getInfosPS() {
		return infosPS;
	}
}
