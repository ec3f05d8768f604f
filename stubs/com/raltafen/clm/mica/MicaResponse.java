// Stand-in for the Vitale card reader library: see the README.
package com.raltafen.clm.mica;

public class MicaResponse {

	private byte[] signature;
	private String typeVitale;
	private String nature;
	private String numSerieLogique;
	private String cleMere;

	MicaResponse(byte[] signature, String typeVitale, String nature, String numSerieLogique, String cleMere) {
		this.signature = signature;
		this.typeVitale = typeVitale;
		this.nature = nature;
		this.numSerieLogique = numSerieLogique;
		this.cleMere = cleMere;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getTypeVitale() {
		return typeVitale;
	}

	public String getNature() {
		return nature;
	}

	public String getNumSerieLogique() {
		return numSerieLogique;
	}

	public String getCleMere() {
		return cleMere;
	}
}
