/*
 * Exposes a shared Term instance via INSTANCE, extending the Expression superclass.
 */
package numeric;

public class Power extends Expression implements Term {
	public static final Term INSTANCE = new Power();

}
