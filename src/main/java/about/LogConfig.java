package about;

/** Configuration for logging. */
public final class LogConfig {

  /**
   * Not final, so logging can be switched at runtime; false keeps the optional logs silent.
   */
  public static boolean ENABLED = false;
}
