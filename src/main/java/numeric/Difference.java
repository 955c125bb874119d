/*
 * Exposes a shared Term instance via INSTANCE, extending the Numeric superclass.
 */
package numeric;

public class Difference extends Numeric implements Term {
   public static final Term INSTANCE = new Difference();

}
