/*
 * Declares an empty package-private abstract type with no members.
 */
package numeric;

abstract class Expression {
}
