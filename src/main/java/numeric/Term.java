/*
 * Declares a public interface with no methods or constants.
 */
package numeric;

public interface Term {
}
