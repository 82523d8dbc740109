/*
 * Provides the sort options for the project list. Each constant pairs a comparator over Map with a
 * caption string resource and a caption kind (1 text, 2 date, 3 digits), which
 * ProjectsSortByOrder.getSortCaption turns into a direction label. Each comparator reads the
 * ascending or descending setting from AppState on every call, so direction is applied inside the
 * comparison rather than by reversing a sorted list. The date, size and selection comparators
 * break ties by lower-cased name, and the name comparator orders embedded digit runs by their
 * numeric value.
 */
package com.lansatec.netspot.menu.maplist;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.Map;

import java.math.BigInteger;
import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

public enum ProjectsSortBy {

    NAME(new NameComparator(), R.string.projectInformationName, 1),
    DATECREATED(new DateCreatedComparator(), R.string.projectInformationDateCreatedCaption, 2),
    DATEMODIFIED(new DateModifiedComparator(), R.string.projectInformationDateModifiedCaption, 2),
    DATEOPENED(new DateOpenedComparator(), R.string.projectInformationLastOpenedCaption, 2),
    SIZE(new SizeComparator(), R.string.projectInformationSizeCaption, 3);


    private final Comparator<Map> comparator;
    private final int textResource;
    /**
     * Selects the label that ProjectsSortByOrder.getSortCaption builds: 1 gives the alphabet
     * label, 2 the month label and 3 the 0-to-9 label, and any other value falls back to the
     * alphabet label.
     */
    private final int sortCaption;


    ProjectsSortBy(Comparator<Map> comparator, int textResource, int caption) {

        this.comparator = comparator;
        this.textResource = textResource;
        this.sortCaption = caption;
    }

    public int getTextResource() {
        return textResource;
    }

    public int getSortCaption() { return sortCaption; }

    /**
     * The comparator reads the direction setting on every compare, so that setting has to stay
     * unchanged while a sort is running to keep the ordering consistent.
     */
    public Comparator<Map> comparator() {
        return comparator;
    }


    /**
     * Descending swaps only the timestamp operands, while the name tie-break keeps o1 against o2
     * in both branches, so projects with equal creation times list alphabetically in either
     * direction.
     */
    static class DateCreatedComparator implements Comparator<Map> {
        @Override
        public int compare(Map o1, Map o2) {

            if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
                return new CompareToBuilder()
                        .append(o1.getTimeCreated(), o2.getTimeCreated())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();
            } else
                return new CompareToBuilder()
                        .append(o2.getTimeCreated(), o1.getTimeCreated())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();

        }
    }
    /**
     * Same shape as DateCreatedComparator but keyed on modification time, with the same
     * always-alphabetical tie-break.
     */
    static class DateModifiedComparator implements Comparator<Map> {
        @Override
        public int compare(Map o1, Map o2) {

            if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
                return new CompareToBuilder()
                        .append(o1.getTimeModified(), o2.getTimeModified())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();
            } else
                return new CompareToBuilder()
                        .append(o2.getTimeModified(), o1.getTimeModified())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();
        }
    }

    /**
     * Same shape as DateCreatedComparator but keyed on the last-opened time.
     */
    static class DateOpenedComparator implements Comparator<Map> {
        @Override
        public int compare(Map o1, Map o2) {

            if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
                return new CompareToBuilder()
                        .append(o1.getTimeLastOpened(), o2.getTimeLastOpened())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();
            } else
                return new CompareToBuilder()
                        .append(o2.getTimeLastOpened(), o1.getTimeLastOpened())
                        .append(o1.getName().toLowerCase(), o2.getName().toLowerCase())
                        .toComparison();
        }
    }

    static class NameComparator implements Comparator<Map> {

        /**
         * Parses the digits from start up to the first non-digit or the end of the array as an
         * int, and Integer.parseInt throws NumberFormatException when start is not a digit or the
         * run exceeds the int range.
         */
        private int grabContinousInteger(char[] chars, int start) {
            int end = start;

            while (end < chars.length) {
                if (!isInteger(chars[end]))
                    break;
                end++;
            }
            return Integer.parseInt(new String(chars, start, end - start));
        }

        @Override
        public int compare(Map list1, Map list2) {
            // NOTE: Java system default sort is on Ascci, e.g. a,b,c,...A,B,C,...

            String str1mapname = (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) ?
                    list1.getName().toLowerCase() : list2.getName().toLowerCase();
            // Together with the line above, descending order swaps which name comes first, so the
            // loop below always compares in ascending terms and the swap flips the sign of the
            // result.
            String str2mapname = (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) ?
                    list2.getName().toLowerCase() : list1.getName().toLowerCase();

            int len1 = str1mapname.length();
            int len2 = str2mapname.length();
            int lim = Math.min(len1, len2);
            char v1[] = str1mapname.toCharArray();
            char v2[] = str2mapname.toCharArray();

            int k = 0;
            // Walks both lower-cased names up to the shorter length and stops at the first
            // differing character.
            while (k < lim) {
                char c1 = v1[k];
                char c2 = v2[k];
                if (c1 != c2) {
                    // Example: project10 against project2 first differs at k=7 with '1' and '2',
                    // both of them digits, so the full runs 10 and 2 are compared and project10
                    // sorts after project2.
                    if (isInteger(c1) && isInteger(c2)) {
                        // When comparing integers, compare their entire value, e.g. project10 should be greater than project2
                        int start = k;
                        // Backs up to the start of the digit run; every position before k matches
                        // in both names, so the same start index also holds for v2.
                        while (start > 0 && isInteger(v1[start - 1]))
                            start--;
                        // BigInteger keeps digit runs of any length from overflowing.
                        BigInteger i1 = new BigInteger(grabContinousDigits(v1, start));
                        BigInteger i2 = new BigInteger(grabContinousDigits(v2, start));
                        int cmp = i1.compareTo(i2);
                        // Runs with the same value but different spelling fall back to the
                        // differing character: for a007 against a07 both runs are 7, and '0' - '7'
                        // is negative, so a007 comes first.
                        return cmp != 0 ? cmp : c1 - c2;
                    }
                    // Any other difference is the raw char difference of the lower-cased
                    // characters, so punctuation and letters order by code point.
                    return c1 - c2;
                }
                k++;
            }
            // All compared characters match, so a name that is a prefix of the other sorts first,
            // and equal names give 0.
            return len1 - len2;
        }

        private boolean isInteger(char c) {
            return '0' <= c && c <= '9';
        }

        /**
         * Returns the digit run starting at start, which is never empty when called from compare
         * because start always points at a digit there.
         */
        private String grabContinousDigits(char[] chars, int start) {
            int end = start;
            while (end < chars.length && isInteger(chars[end]))
                end++;
            return new String(chars, start, end - start);
        }
    }

    /**
     * Orders by folder size with the direction applied, then by name ascending.
     */
    static class SizeComparator implements Comparator<Map>
    {
        @Override
        public int compare(Map obj1,Map obj2)
        {
            if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
                return new CompareToBuilder()
                        .append(obj1.getFolderSize(), obj2.getFolderSize())
                        .append(obj1.getName().toLowerCase(), obj2.getName().toLowerCase())
                        .toComparison();
            } else
                return new CompareToBuilder()
                        .append(obj2.getFolderSize(), obj1.getFolderSize())
                        .append(obj1.getName().toLowerCase(), obj2.getName().toLowerCase())
                        .toComparison();

        }
    }

    /**
     * Orders by getSelected with the direction applied to that key only, then by name ascending.
     */
    static class SelectedComparator implements Comparator<Map> {
        @Override
        public int compare(Map list1, Map list2) {

            if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
                return new CompareToBuilder()
                        .append(list1.getSelected(), list2.getSelected())
                        .append(list1.getName().toLowerCase(), list2.getName().toLowerCase())
                        .toComparison();
            } else
                return new CompareToBuilder()
                        .append(list2.getSelected(), list1.getSelected())
                        .append(list1.getName().toLowerCase(), list2.getName().toLowerCase())
                        .toComparison();

        }
    }
}
