/*
 * Exposes a shared Term instance via INSTANCE, extending the Numeric superclass.
 */
package numeric;

public class Exponential extends Numeric implements Term {
	public static final Term INSTANCE = new Exponential();

}
