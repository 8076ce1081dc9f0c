package net.torrario.avg.promia_gp;

/**
 * Stand-in for the store's billing service (a host that is not rebuilt here): asked whether the
 * full version is paid for, or asked to buy it, it always answers unpaid. Main code calls it, so
 * pom.xml adds stubs/billing to the main sources. Only test code sets paid.
 */
public class Billing {
	static boolean paid;

	// 購入済みか (購入の手続きの答えも同じ)
	public static boolean isPaid() {
		return paid;
	}
}
