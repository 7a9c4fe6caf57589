package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK's logger: prints each message, behind its prefix, as one line.
 */
public class Logger {

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public void log(String message) {
    System.out.println(prefix + message);
  }

}
