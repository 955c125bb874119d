/*
 * Exposes a shared Term instance via INSTANCE, implementing Term with no superclass.
 */
package numeric;

public class Negation implements Term {
	public static final Term INSTANCE = new Negation();

}
