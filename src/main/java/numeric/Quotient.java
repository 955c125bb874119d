/*
 * Exposes a shared Term instance via INSTANCE, extending the Arithmetic superclass.
 */
package numeric;

public class Quotient extends Arithmetic implements Term {
    public static final Term INSTANCE = new Quotient();

}
