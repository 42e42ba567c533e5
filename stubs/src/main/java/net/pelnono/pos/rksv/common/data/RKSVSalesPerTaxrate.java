// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
package net.pelnono.pos.rksv.common.data;

/**
 * The five sums of a receipt, in euros. Note the constructor's order: the special rate comes before
 * the zero rate.
 */
public class RKSVSalesPerTaxrate {

	private final double normal;
	private final double ermaessigt1;
	private final double ermaessigt2;
	private final double besonders;
	private final double nullRate;

	public RKSVSalesPerTaxrate(double normal, double ermaessigt1, double ermaessigt2, double besonders, double nullRate) {
		this.normal = normal;
		this.ermaessigt1 = ermaessigt1;
		this.ermaessigt2 = ermaessigt2;
		this.besonders = besonders;
		this.nullRate = nullRate;
	}

	public double getNormal() {
		return normal;
	}

	public double getErmaessigt1() {
		return ermaessigt1;
	}

	public double getErmaessigt2() {
		return ermaessigt2;
	}

	public double getBesonders() {
		return besonders;
	}

	public double getNull() {
		return nullRate;
	}
}
