package stream.landmark.minecontrol.snapshot;

/**
 * A single-slot holder for a pending command and its optional argument.
 *
 * <p>A new request overwrites any previously pending one.  Call
 * {@link #takeCommand()} to read and clear the pending command.
 */
public final class PendingRequest {

  private PendingRequest() {}

  private static volatile String pendingCommand  = null;
  private static volatile String pendingArgument = null;

  /** Public flag, reset by {@link #clearRequest()}; volatile so it is safe to read from any thread. */
  public static volatile boolean enabled = false;

  /** Stage a command with no argument (replaces any prior pending command). */
  public static void setCommand(String cmd) {
    pendingCommand  = cmd;
    pendingArgument = null;
  }

  /** Stage a command and its argument. */
  public static void setCommandAndArgument(String cmd, String argument) {
    pendingCommand  = cmd;
    pendingArgument = argument;
  }

  /**
   * Read and clear the pending command.
   *
   * @return The staged command, or {@code null} if none is pending
   */
  public static String takeCommand() {
    String cmd = pendingCommand;
    pendingCommand = null;
    return cmd;
  }

  /**
   * Read and clear the pending argument.
   *
   * @return The staged argument, or {@code null} if none is pending
   */
  public static String takeArgument() {
    String arg = pendingArgument;
    pendingArgument = null;
    return arg;
  }

  /** Discard any pending request and reset the flag. */
  public static void clearRequest() {
    pendingCommand   = null;
    pendingArgument  = null;
    enabled         = false;
  }
}
