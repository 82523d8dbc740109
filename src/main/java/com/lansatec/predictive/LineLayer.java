/*
 * Declares three constants, IN_LINE, OUT_LINE and BACKGROUND, with no fields.
 */
package com.lansatec.predictive;

public enum LineLayer {
    IN_LINE,
    OUT_LINE,
    BACKGROUND
}
