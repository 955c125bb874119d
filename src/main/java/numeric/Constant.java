/*
 * Provides a shared Term instance through the static INSTANCE field.
 */
package numeric;

public class Constant implements Term {
	public static final Term INSTANCE = new Constant();
}
