/*
 * Orders Point_dt objects lexicographically by their coordinates, with the flag choosing the
 * primary axis and direction: 0 sorts by x then y ascending, 1 by x then y descending, 2 by y then
 * x ascending, and 3 by y then x descending. Nulls sort after any non-null value, and any other
 * flag value makes all points compare equal.
 */
package com.lansatec.netspot.triangulation;

import java.util.Comparator;

class Compare implements Comparator {
    private int _flag;

    public Compare(int flag) {
        _flag = flag;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // This branch handles nulls and non-Point_dt objects. Two non-null objects where either is
        // not a Point_dt compare as equal. A null o1 against a String o2 returns 1.
        if (o1 == null || o2 == null || !(o1 instanceof Point_dt) || !(o2 instanceof Point_dt)) {
            if (o1 == null && o2 == null) {
                ;
            } else if (o1 == null && o2 != null) {
                return 1;
            } else if (o1 != null && o2 == null) {
                return -1;
            }

            return 0;
        }

        Point_dt pnt1 = (Point_dt) o1;
        Point_dt pnt2 = (Point_dt) o2;

        // Worked example for flag 0: comparing (1,5) with (1,2) finds the x values tied, then 5 >
        // 2 returns 1, so (1,2) sorts first.
        if (_flag == 0) {
            if (pnt1.x > pnt2.x)
                return 1;
            else if (pnt1.x < pnt2.x)
                return -1;
            else if (pnt1.y > pnt2.y)
                return 1;
            else if (pnt1.y < pnt2.y)
                return -1;
        }
        if (_flag == 1) {
            if (pnt1.x > pnt2.x)
                return -1;
            else if (pnt1.x < pnt2.x)
                return 1;
            else if (pnt1.y > pnt2.y)
                return -1;
            else if (pnt1.y < pnt2.y)
                return 1;
        }
        if (_flag == 2) {
            if (pnt1.y > pnt2.y)
                return 1;
            else if (pnt1.y < pnt2.y)
                return -1;
            else if (pnt1.x > pnt2.x)
                return 1;
            else if (pnt1.x < pnt2.x)
                return -1;
        }
        if (_flag == 3) {
            if (pnt1.y > pnt2.y)
                return -1;
            else if (pnt1.y < pnt2.y)
                return 1;
            else if (pnt1.x > pnt2.x)
                return -1;
            else if (pnt1.x < pnt2.x)
                return 1;
        }
        // Reached when both coordinates are equal or when the flag is outside 0 to 3.
        return 0;
    }

    @Override
    public boolean equals(Object arg0) {
        return false;
    }

}
