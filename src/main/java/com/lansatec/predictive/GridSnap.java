/*
 * Snaps an integer position to a nearby grid value chosen by axis (0, 1 or 2) and step size.
 * snapToGrid dispatches on these. Axis 0 with step 40 nudges the position by 2. Axis 1 picks the
 * nearest entry of a fixed anchor table. Axis 2 picks the nearest value of an arithmetic chain
 * rebuilt on each call by buildRange, or of a stride-32 chain for step 320. Step 20, other axes
 * and steps with no table return the input unchanged. Every table is ascending and the searches
 * keep the first of equally near values, so ties go to the lower value.
 */
package com.lansatec.predictive;

public abstract class GridSnap {
    public static int snapToGrid(byte selectedAxis, int deltaPosition, int step, boolean isIncreasing) {
        // Для шага 20 позиция не меняется
        if (step != 20) {
            if (selectedAxis == 0) {
                // On axis 0 only step 40 changes anything; every other step falls through to the
                // unchanged return at the end.
                if (step == 40) {
                    // Сдвиг на 2 в зависимости от позиции и направления движения
                    if (deltaPosition < 5) {
                        return deltaPosition + 2;
                    }
                    if (deltaPosition > 7) {
                        return deltaPosition - 2;
                    }
                    if (isIncreasing) {
                        return deltaPosition - 2;
                    }
                    return deltaPosition + 2;
                }
            } else {
                if (selectedAxis == 1) {
                    // A step with no table gives an empty array, so the input comes back
                    // unchanged. Example: step 80, position 50 is 8 away from both 42 and 58, and
                    // 42 is kept because it comes first.
                    return nearestInArray(deltaPosition, step, getAnchorValues(step));
                }
                if (selectedAxis == 2) {
                    if (step == 320) {
                        // Step 320 snaps to the 320 MHz centres 31, 63, …, 191 with stride 32,
                        // not the 64-stride chain in the table.
                        return nearestInRange(deltaPosition, 31, 191, 32);
                    }
                    // For step 40 the chain runs 3, 11, 19, … 227, so position 10 snaps to 11
                    // (distance 1 against 7 for 3).
                    return nearestInArray(deltaPosition, step, getScaledAnchorValues(step));
                }
            }
        }
        return deltaPosition;
    }

    /**
     * Находит ближайшее значение из списка anchor.
     */
    private static int nearestInArray(int deltaPosition, int step, int[] anchors) {
        // Starting from the input means an empty anchor array returns it unchanged. The strict
        // less-than keeps the earliest of equally near anchors.
        int best = deltaPosition;
        int bestDiff = Integer.MAX_VALUE;
        for (int v : anchors) {
            int diff = Math.abs(v - deltaPosition);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = v;
            }
        }
        return best;
    }

    /**
     * Находит ближайшее значение в арифметической цепочке.
     */
    private static int nearestInRange(int deltaPosition, int start, int end, int step) {
        // Example with 31 to 191 stride 32: position 47 is 16 away from both 31 and 63, so 31 is
        // kept, and anything above 191 snaps to 191.
        int best = deltaPosition;
        int bestDiff = Integer.MAX_VALUE;
        for (int v = start; v <= end; v += step) {
            int diff = Math.abs(v - deltaPosition);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = v;
            }
        }
        return best;
    }

    /**
     * Генерирует арифметическую цепочку значений от start до end с шагом step.
     */
    private static int[] buildRange(int start, int end, int step) {
        // Integer division drops the remainder, so the last value can stop short of end: (233 − 3)
        // / 8 + 1 = 29 values ending at 227, and (233 − 15) / 32 + 1 = 7 values ending at 207.
        // step must be positive.
        int count = (end - start) / step + 1;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = start + i * step;
        }
        return result;
    }

    private static int[] getAnchorValues(int step) {
        int[] anchors;
        switch (step) {
            case 40:
                anchors = new int[]{38, 46, 54, 62, 102, 110, 118, 126, 134, 142, 151, 159};
                break;
            case 80:
                anchors = new int[]{42, 58, 106, 122, 138, 155};
                break;
            case 160:
                anchors = new int[]{50, 114};
                break;
            default:
                anchors = new int[0];
                break;
        }
        return anchors;
    }

    private static int[] getScaledAnchorValues(int step) {
        int[] anchors;
        switch (step) {
            case 40:
                anchors = buildRange(3, 233, 8);
                break;
            case 80:
                anchors = buildRange(7, 233, 16);
                break;
            case 160:
                anchors = buildRange(15, 233, 32);
                break;
            case 320:
                anchors = buildRange(31, 233, 64);
                break;
            default:
                anchors = new int[0];
                break;
        }
        return anchors;
    }



}
