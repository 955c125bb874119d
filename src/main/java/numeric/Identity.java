/*
 * Final class exposing a shared Term instance through INSTANCE; it cannot be subclassed.
 */
package numeric;

public final class Identity implements Term {
   public static final Term INSTANCE = new Identity();
}
