package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK: gives the logger without a prefix, from which productPrefix makes
 * prefixed ones.
 */
public class LoggerFactory {

  private static final Logger INSTANCE = new Logger("");

  public static Logger getInstance() {
    return INSTANCE;
  }

}
