/*
 * Wraps one double that is fixed by its only constructor.
 */
package x;

/**
 * A real number value.
 */
public class Real {
    private final double value;

    public Real(double value) {
        this.value = value;
    }
}
