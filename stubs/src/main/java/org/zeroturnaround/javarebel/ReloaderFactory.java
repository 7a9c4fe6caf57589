package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK: gives the one Reloader of this JVM.
 */
public class ReloaderFactory {

  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }

}
