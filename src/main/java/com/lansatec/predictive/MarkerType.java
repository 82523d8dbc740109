/*
 * Enumerates four marker kinds: NOMARKER, FIRST, SECOND and MIDDLE.
 */
package com.lansatec.predictive;

public enum MarkerType {
    NOMARKER,
    FIRST,
    SECOND,
    MIDDLE
}
