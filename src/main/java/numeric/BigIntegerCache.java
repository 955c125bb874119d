/*
 * Exposes a shared Term instance and a package-visible static map from Integer keys to BigInteger
 * values.
 */
package numeric;

import java.math.BigInteger;
import java.util.HashMap;

public class BigIntegerCache extends Expression implements Term {
	public static final Term INSTANCE = new BigIntegerCache();

    static HashMap<Integer, BigInteger> cache = new HashMap<Integer, BigInteger> ();
    
}
