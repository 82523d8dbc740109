/*
 * Iterates an int arithmetic progression from first by step, stopping after the value equal to
 * last has been returned.
 */
package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
   private final int finalElement;
   private boolean hasNext;
   private final int step;
   private int next;

   public IntRangeIterator(int first, int last, int step) {
      this.step = step;
      this.finalElement = last;
      boolean hasNext;
      if (step > 0) {
         if (first <= last) {
            hasNext = true;
         } else {
            hasNext = false;
         }
      } else if (first >= last) {
         hasNext = true;
      } else {
         hasNext = false;
      }

      this.hasNext = hasNext;
      // an empty progression starts at its last element
      this.next = hasNext ? first : last;
   }

   @Override
   public boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Stopping relies on hitting finalElement exactly, so last must be first plus a whole number
      // of steps; e.g. (1, 7, 3) yields 1, 4, 7 and the next call throws.
      if (value != this.finalElement) {
         this.next += this.step;
      } else {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      }

      return value;
   }
}
