/*
 * Walks a long arithmetic progression from first toward last by step; whether it has any element
 * is decided up front from the sign of step.
 */
package ranges;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongRangeIterator extends LongIterator {
   private final long finalElement;
   private boolean hasNext;
   private final long step;
   private long next;

   public LongRangeIterator(long first, long last, long step) {
      this.step = step;
      this.finalElement = last;
      boolean hasNext;
      if (step > 0L) {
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
   public long nextLong() {
      long value = this.next;
      // The walk ends only when next equals finalElement, so last has to be reachable from first
      // in whole steps; e.g. (10, 4, -3) yields 10, 7, 4, and a further call throws
      // NoSuchElementException.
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
