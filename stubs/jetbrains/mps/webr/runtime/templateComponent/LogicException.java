// Stand-in of the host's API: an error shown to the user.
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }
}
