package ch.dorlavo.library.desktop.core.util;

/**
 * RuntimeException.
 */
public class UtilityRuntimeException extends RuntimeException {
  /**
   * A fixed serial ID keeps serialized instances readable while the class shape stays compatible.
   */
  private static final long serialVersionUID = 4650970007050259557L;

  /**
   * Constructs a new {@link UtilityRuntimeException} without message.
   */
  public UtilityRuntimeException() {
    // Message and cause both stay null.
    super();
  }

  /**
   * Constructs a new {@link UtilityRuntimeException} with message.
   *
   * @param message
   *          the message
   */
  public UtilityRuntimeException(String message) {
    super(message);
  }

  /**
   * Constructs a new {@link UtilityRuntimeException} with cause.
   *
   * @param throwable
   *          the cause
   */
  public UtilityRuntimeException(Throwable throwable) {
    // The message becomes the cause's toString(), or null when the cause is null.
    super(throwable);
  }

  /**
   * Constructs a new {@link UtilityRuntimeException} with message and cause.
   *
   * @param message
   *          the message
   * @param throwable
   *          the cause
   */
  public UtilityRuntimeException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
