/*
 * Defines the five sort keys for the project list, each tying a comparator over MapData to a label
 * resource and a group code. Every comparator reads the ascending/descending setting from AppState
 * on each call, so the one instance held per key follows order changes without being rebuilt. The
 * name comparator does natural ordering itself; the date and size comparators pass their key pair
 * and then the lowercased name pair to F1.a_2 calls, swapping only the key pair for descending.
 * Callers get a comparator through getComparator and must sort lists of MapData only.
 */
package app.map.ui;

import java.math.BigInteger;
import java.util.Comparator;

import app.project.MapData;
import com.lansatec.netspot.AppState;

public enum ProjectSortBy {
   /**
    * Arguments are comparator, label resource, then group; the group matches the codes
    * SortOrder.getLabelFor switches on, so NAME (1) gets the name range text, the three dates (2)
    * the date range and SIZE (3) the number range.
    */
   NAME(new NameComparator(), 2131821125, 1),
   DATECREATED(new DateCreatedComparator(), 2131821118, 2),
   DATEMODIFIED(new DateModifiedComparator(), 2131821119, 2),
   DATEOPENED(new DateOpenedComparator(), 2131821124, 2),
   SIZE(new SizeComparator(), 2131821129, 3);

   private final Comparator comparator;
   private final int group;
   private final int labelRes;

   ProjectSortBy(Comparator comparator, int labelRes, int group) {
      this.comparator = comparator;
      this.labelRes = labelRes;
      this.group = group;
   }

   public Comparator getComparator() {
      return comparator;
   }

   public int getGroup() {
      return group;
   }

   public int getLabelRes() {
      return labelRes;
   }

   // Compares names case-insensitively, treating digit runs as numbers.
   static class NameComparator implements Comparator {
      public NameComparator() {
      }

      private int parseNumberAt(char[] chars, int position) {
         int start = position;
         while (position < chars.length && isDigit(chars[position])) position++;
         return Integer.parseInt(new String(chars, start, position - start));
      }

      /**
       * Reads the digit run that starts at position, without any size limit.
       */
      private BigInteger numberAt(char[] chars, int position) {
         int start = position;
         while (position < chars.length && isDigit(chars[position])) position++;
         return new BigInteger(new String(chars, start, position - start));
      }

      private boolean isDigit(char c) {
         return '0' <= c && c <= '9';
      }

      /**
       * Descending is done by swapping the operands rather than negating the result. Numbers are
       * the whole digit runs holding the first differing index. For "a12" vs "a9", index 1
       * differs and both chars are digits, so 12 > 9 and "a9" sorts first. If one name is a prefix of the other, the
       * shorter sorts first, so "map" comes before "map1".
       */
      public int compareItems(MapData object1, MapData object2) {
         // Lowercasing lets "Map2" and "map10" match up to index 3, where the digit rule ranks 2
         // before 10.
         final String a = (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC ? object1.getName() : object2.getName()).toLowerCase();
         final String b = (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC ? object2.getName() : object1.getName()).toLowerCase();
         final int al = a.length();
         final int bl = b.length();
         // Only the common length is scanned; if no index differs, the length difference decides,
         // and two empty names give 0.
         final int max = Math.min(al, bl);
         final char[] arrayChars = a.toCharArray();
         final char[] otherChars = b.toCharArray();
         int non_equal = 0;

         for (int i = 0; i < max; i++) {
            non_equal = arrayChars[i] - otherChars[i];
            if (non_equal != 0) {
               if (!isDigit(arrayChars[i]) || !isDigit(otherChars[i])) return non_equal;
               // Walks back to the start of the digit run; since every char before i is equal in
               // both names, this start also holds for otherChars. For "x123" vs "x129", i is 3,
               // start becomes 1, and 123 is compared with 129.
               int start = i;
               while (start > 0 && isDigit(arrayChars[start - 1])) start--;
               // BigInteger keeps digit runs longer than the int range from overflowing.
               int cmp = numberAt(arrayChars, start).compareTo(numberAt(otherChars, start));
               // Equal values with different digits come from leading zeros: "a01" vs "a1" differs
               // at index 1, both runs read as 1, so the char difference '0' - '1' = -1 puts "a01"
               // first.
               return cmp != 0 ? cmp : non_equal;
            }
         }

         return al - bl;
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         // Each cast throws ClassCastException if the sorted list holds anything but MapData.
         return compareItems((MapData) lhs, (MapData) rhs);
      }
   }

   static class DateCreatedComparator implements Comparator {
      public DateCreatedComparator() {
      }

      /**
       * Only the date pair swaps for DESC; the name pair keeps object1, object2 order in both
       * branches.
       */
      public int compareItems(MapData object1, MapData object2) {
         if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC) {
            return new F1.a_2().g(object1.getDateCreated(), object2.getDateCreated()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         } else {
            return new F1.a_2().g(object2.getDateCreated(), object1.getDateCreated()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         }
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         return compareItems((MapData) lhs, (MapData) rhs);
      }
   }

   static class DateModifiedComparator implements Comparator {
      public DateModifiedComparator() {
      }

      /**
       * Same pattern as the created-date comparator, keyed on the modified date.
       */
      public int compareItems(MapData object1, MapData object2) {
         if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC) {
            return new F1.a_2().g(object1.getDateModified(), object2.getDateModified()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         } else {
            return new F1.a_2().g(object2.getDateModified(), object1.getDateModified()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         }
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         return compareItems((MapData) lhs, (MapData) rhs);
      }
   }

   static class DateOpenedComparator implements Comparator {
      public DateOpenedComparator() {
      }

      /**
       * Same pattern again, keyed on the date last opened.
       */
      public int compareItems(MapData object1, MapData object2) {
         if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC) {
            return new F1.a_2().g(object1.getDateOpened(), object2.getDateOpened()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         } else {
            return new F1.a_2().g(object2.getDateOpened(), object1.getDateOpened()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         }
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         return compareItems((MapData) lhs, (MapData) rhs);
      }
   }

   static class SizeComparator implements Comparator {
      public SizeComparator() {
      }

      /**
       * The size pair goes through f rather than g; as with the dates, only the size pair is
       * swapped for DESC.
       */
      public int compareItems(MapData object1, MapData object2) {
         if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == SortOrder.ASC) {
            return new F1.a_2().f(object1.getSize(), object2.getSize()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         } else {
            return new F1.a_2().f(object2.getSize(), object1.getSize()).g(object1.getName().toLowerCase(), object2.getName().toLowerCase()).u();
         }
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         return compareItems((MapData) lhs, (MapData) rhs);
      }
   }
}
