// Stand-in for the CPS card library: see the README.
package com.raltafen.clm.cryptolib.model;

public class InfosPS {

	private String idNatPS;

	public InfosPS(String idNatPS) {
		this.idNatPS = idNatPS;
	}

	public String getIdNatPS() {
		return idNatPS;
	}
}
