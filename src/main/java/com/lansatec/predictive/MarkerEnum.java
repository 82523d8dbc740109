/*
 * Four marker kinds: none, first, second and middle.
 */
package com.lansatec.predictive;

public enum MarkerEnum {
    NOMARKER,
    FIRST,
    SECOND,
    MIDDLE
}
