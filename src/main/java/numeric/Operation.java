/*
 * Package-private abstract base with no members, extended here by Product.
 */
package numeric;

abstract class Operation {
}
