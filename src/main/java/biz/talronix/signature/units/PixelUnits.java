/*
 * Converts a dimension string such as "12.5dp" into a whole number of pixels, using the given
 * DisplayMetrics. The number is split from its unit suffix by a regular expression. The suffix is
 * matched against a small table, and the value is scaled by density or by horizontal DPI. Any
 * rejected input raises a plain Exception with no message.
 */
package biz.talronix.signature.units;

import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PixelUnits {

   /**
    * Suffixes are compared by exact, case-sensitive equality. The empty suffix makes a bare number
    * count as pixels.
    */
   private final static UnitSpec UNITS[] = {
      new UnitSpec("", UnitSpec.KIND_PX),
      new UnitSpec("px", UnitSpec.KIND_PX),
      new UnitSpec("dip", UnitSpec.KIND_DP),
      new UnitSpec("dp", UnitSpec.KIND_DP),
      new UnitSpec("sp", UnitSpec.KIND_SP),
      new UnitSpec("pt", UnitSpec.KIND_PT),
      new UnitSpec("in", UnitSpec.KIND_INCH),
      new UnitSpec("mm", UnitSpec.KIND_MM)
   };

   public static int stringToPixel(String v, DisplayMetrics metrics) throws Exception {
      float f;
      v = v.trim();
      final int length = v.length();
      if (length <= 0)
        throw new Exception();

      // detect invalid chars that might cause exceptions in lower level code
      // if we see a char outside Latin1 we reject the expression
      final char[] s = v.toCharArray();
      for (int i=0; i<length; i++) {
         // Any character above 255 rejects the whole string before regex parsing.
         if (s[i] > 255) {
           throw new Exception();
         }
      }

      if (s[0] < '0' && s[0] > '9' && s[0] != '.') {
         throw new Exception();
      }
      // Accepts an optional minus, at least one digit, and an optional fraction with digits, with
      // everything after it captured as the unit. Since matches() needs the whole string, ".5" is
      // rejected.
      final Pattern re = Pattern.compile("(-?[0-9]+(?:\\.[0-9]+)?)(.*)");
      Matcher matcher = re.matcher(v);
      if(matcher.matches()) {
         String digitsString = matcher.group(1);
         String unitsString = matcher.group(2);
         try {
            f = Float.parseFloat(digitsString);
         } catch (NumberFormatException e) {
            throw new Exception();
         }
         UnitSpec unitSpec = null;
         if (unitsString != null) {
            // Trimming lets a space sit between number and unit, so "12 dp" works.
            unitsString = unitsString.trim();
            for(final UnitSpec el : UNITS) {
               if (el.suffix.equals(unitsString)) {
                  unitSpec = el;
                  break;
               }
            }
         } else {
            unitSpec = UNITS[0];
         }
         if (unitSpec != null) {
            switch(unitSpec.kind) {
               case UnitSpec.KIND_PX:
                  // no change
                  break;
               case  UnitSpec.KIND_DP:
               case  UnitSpec.KIND_SP:
                  // dp and sp both multiply by density; "10dp" at density 2.0 gives 20.
                  f *= metrics.density;
                  break;
               case  UnitSpec.KIND_INCH:
                  f *= metrics.xdpi;
                  break;
               case  UnitSpec.KIND_PT:
                  // A point is 1/72 inch; "36pt" at xdpi 320 gives 160.
                  f *= metrics.xdpi * (1.0f/72);
                  break;
               case  UnitSpec.KIND_MM:
                  // There are 25.4 mm per inch; "10mm" at xdpi 254 gives 100.
                  f *= metrics.xdpi * (1.0f/25.4f);
                  break;
            }
            // Adds 0.5 and truncates toward zero. So 2.5 gives 3, but -2.7 becomes -2.2 and then
            // -2.
            return (int)(f+0.5);
         }
      }
      // unparsable number or unknown unit
      throw new Exception();
   }

   /**
    * Pairs a suffix with one of the KIND constants that the switch scales by.
    */
   private static final class UnitSpec {
      UnitSpec(String s, int k) {
         this.suffix = s;
         this.kind = k;
      }
      String suffix;
      int  kind;
      static final int KIND_PX = 0;
      static final int KIND_DP = 1;
      static final int KIND_SP = 2;
      static final int KIND_PT = 3;
      static final int KIND_INCH = 4;
      static final int KIND_MM = 5;
   }

}
