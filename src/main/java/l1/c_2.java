package l1;

/**
 * Unchecked exception. l1.a_2 throws it when an initializer class fails to load or run.
 */
public final class c_2 extends RuntimeException {

  public c_2() {
    // The no-argument form always carries this fixed message.
    super("Message was missing required fields.  (Lite runtime could not determine which fields were missing).");
  }

  /**
   * Constructs a {@link c_2} with the specified message.
   *
   * @param msg the detail message.
   */
  public c_2(final String msg) {
    super(msg);
  }

  /**
   * Constructs a {@link c_2} with the specified cause.
   *
   * @param cause the cause.
   */
  public c_2(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a {@link c_2} with the specified cause and detail message.
   *
   * @param msg the detail message.
   * @param cause the cause.
   */
  public c_2(final String msg, final Throwable cause) {
    super(msg, cause);
  }

}
