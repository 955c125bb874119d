/*
 * Checks that each listed class's shared INSTANCE field holds an object whose runtime class has
 * exactly that simple name; the two arrays are paired by index, so they must list the classes in
 * the same order and be the same length.
 */
package numeric;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InstancesTest {

    @Test
    public void eachClassLoadsItsSharedInstance() {
        final Term[] instances = {BigIntegerCache.INSTANCE, Constant.INSTANCE, Difference.INSTANCE, Exponential.INSTANCE,
                Identity.INSTANCE, Int40Bounds.INSTANCE, Logarithm.INSTANCE, Negation.INSTANCE, Power.INSTANCE,
                Product.INSTANCE, Quotient.INSTANCE, Root.INSTANCE, Sum.INSTANCE, UnitValues.INSTANCE, Variable.INSTANCE};
        final String[] names = {"BigIntegerCache", "Constant", "Difference", "Exponential", "Identity", "Int40Bounds",
                "Logarithm", "Negation", "Power", "Product", "Quotient", "Root", "Sum", "UnitValues", "Variable"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], instances[i].getClass().getSimpleName());
        }
    }
}
