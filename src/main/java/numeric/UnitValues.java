/*
 * Final Numeric Term exposing INSTANCE and holding private Real constants for one and zero.
 */
package numeric;

import x.Real;

public final class UnitValues extends Numeric implements Term {
	public static final Term INSTANCE = new UnitValues();

	private final static Real ONE = new Real(1.0);
	private final static Real ZERO = new Real(0.0);
}
