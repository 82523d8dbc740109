/*
 * Static clamping helpers for int, long and double values, plus two builders of Kotlin integer
 * progressions.
 */
package ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class Coercions {
   public static double coerceAtLeast(double value, double minimumValue) {
      return value < minimumValue ? minimumValue : value;
   }

   public static int coerceAtLeast(int value, int minimumValue) {
      return value < minimumValue ? minimumValue : value;
   }

   public static long coerceAtLeast(long value, long minimumValue) {
      return value < minimumValue ? minimumValue : value;
   }

   public static double coerceAtMost(double value, double maximumValue) {
      return value > maximumValue ? maximumValue : value;
   }

   public static int coerceAtMost(int value, int maximumValue) {
      return value > maximumValue ? maximumValue : value;
   }

   public static long coerceAtMost(long value, long maximumValue) {
      return value > maximumValue ? maximumValue : value;
   }

   /**
    * Throws when minimumValue exceeds maximumValue, even if value lies between them; e.g.
    * coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10) returns 0.
    */
   public static int coerceIn(int value, int minimumValue, int maximumValue) {
      if (minimumValue > maximumValue) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
      } else if (value < minimumValue) {
         return minimumValue;
      } else {
         return value > maximumValue ? maximumValue : value;
      }
   }

   public static long coerceIn(long value, long minimumValue, long maximumValue) {
      if (minimumValue > maximumValue) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
      } else if (value < minimumValue) {
         return minimumValue;
      } else {
         return value > maximumValue ? maximumValue : value;
      }
   }

   /**
    * Counts down by one, e.g. downTo(5, 2) yields 5, 4, 3, 2; it is empty when from is below to.
    */
   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }

   /**
    * Half-open range, so until(0, 5) covers 0..4; a to of Integer.MIN_VALUE gives EMPTY because to
    * - 1 would overflow to Integer.MAX_VALUE.
    */
   public static IntRange until(int from, int to) {
      return to <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(from, to - 1);
   }
}
