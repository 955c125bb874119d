package numeric;

public final class Int40Bounds extends Arithmetic implements Term {
   /**
    * Built before MIN and MAX are set, so construction must not read them.
    */
   public static final Term INSTANCE = new Int40Bounds();

   // Bounds of a signed 40-bit integer: -2^39 and 2^39 - 1.
   private static final long MIN = Long.parseLong("-549755813888");
   private static final long MAX =  Long.parseLong("549755813887");
}
