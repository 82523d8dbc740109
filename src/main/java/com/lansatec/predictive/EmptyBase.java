/*
 * Declares an empty abstract class that can only be used through subclassing.
 */
package com.lansatec.predictive;

public abstract class EmptyBase {
}
