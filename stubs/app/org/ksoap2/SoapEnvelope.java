// Replacement of the ksoap2 library (only what the app calls): the SOAP envelope base class.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public final int version;
	/** The outgoing body: a SoapObject naming the method, its namespace and its parameters. */
	public Object bodyOut;
	/** The reply body: a SoapObject for the first element child of the reply's soap:Body. */
	public Object bodyIn;

	/**
	 * Only stores the version, unlike ksoap2, whose constructor also sets that version's namespace
	 * fields.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}
}
