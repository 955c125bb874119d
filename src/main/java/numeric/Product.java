/*
 * Exposes a shared Term instance via INSTANCE, extending the abstract Operation base.
 */
package numeric;

public class Product extends Operation implements Term {
    public static final Term INSTANCE = new Product();
}
