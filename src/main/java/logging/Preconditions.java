package logging;

/**
 * All members are static; callers use the class without creating instances.
 */
public abstract class Preconditions {


  /**
   * Check if the specified {@code boolean} is {@code true}.
   * <p>
   * This method is useful when validating method arguments. For instance:
   * 
   * <pre>
   * <code>void setPort(int port) {
   *   Preconditions.checkArgument(port &gt; 0);
   *   ...</code>
   * </pre>
   * 
   * @param expression {@code boolean}-valued expression
   * @throws IllegalArgumentException if the argument is {@code false}
   * @see #checkArgumentWithMessage
   */
  public static void checkArgument(boolean expression) {
    // Thrown without a message; use checkArgumentWithMessage when the caller needs context in the
    // exception.
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }


  /**
   * Check if the specified {@code boolean} is {@code true}.
   * <p>
   * This method is useful when validating method arguments. For instance:
   * 
   * <pre>
   * <code>void setFlag(boolean flag) {
   *   Preconditions.checkArgumentWithMessage(flag, "Flag must be set.");
   *   ...</code>
   * </pre>
   * 
   * @param expression {@code boolean}-valued expression
   * @param errorMessage the exception message to use if the check fails
   * @throws IllegalArgumentException if the argument is {@code false}
   * @see #checkArgument
   */
  public static void checkArgumentWithMessage(
          boolean expression, Object errorMessage) {
    // String.valueOf turns a null message into the text "null" rather than failing.
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }


  /**
   * Check if the specified {@code int} is zero or positive (that is,
   * greater than or equal to zero).
   * <p>
   * This method is useful when validating method arguments. For instance:
   * 
   * <pre>
   * <code>void setIndex(int i) {
   *   this.index = Preconditions.checkNonNegative(i);
   *   ...</code>
   * </pre>
   * 
   * @return the argument
   * @param value {@code int}-valued expression
   * @throws IllegalArgumentException if the argument is negative
   */
  public static int checkNonNegative(int value) {
    // Zero passes; only negative values are rejected.
    if (value < 0) {
      throw new IllegalArgumentException();
    }
    return value;
  }


  /**
   * Check if the specified Object is {@code null}.
   * <p>
   * This method is useful when validating method arguments. For instance:
   * 
   * <pre>
   * <code>void setName(String name) {
   *   this.name = Preconditions.requireNonNull(name);
   *   ...</code>
   * </pre>
   * 
   * @return the argument
   * @param object {@code Object}-valued expression
   * @throws NullPointerException if the argument is {@code null}
   * @see #requireNonNullWithMessage(Object,Object)
   */
  public static Object requireNonNull(Object object) {
    // Returns the same reference so the check fits inline in an assignment; the return type is
    // Object, so callers must cast.
    if (object == null) {
      throw new NullPointerException();
    }
    return object;
  }


  /**
   * Check if the specified Object is {@code null}.
   * <p>
   * This method is useful when validating method arguments. For instance:
   * 
   * <pre>
   * <code>void setName(String name) {
   *   this.name = Preconditions.requireNonNullWithMessage(name, "Name must not be null.");
   *   ...</code>
   * </pre>
   * 
   * @return the argument
   * @param object {@code Object}-valued expression
   * @param errorMessage the exception message to use if the check fails
   * @throws NullPointerException if the argument is {@code null}
   * @see #requireNonNull(Object)
   */
  public static Object requireNonNullWithMessage(
          Object object, Object errorMessage) {
    // String.valueOf turns a null message into the text "null" rather than failing.
    if (object == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return object;
  }
}
