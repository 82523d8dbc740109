/*
 * Public entry point for the static helpers of Coercions outside this package.
 */
package ranges;

public abstract class RangeUtils extends Coercions {
}
