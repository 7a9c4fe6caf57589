package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK: gives the one Integration of this JVM.
 */
public class IntegrationFactory {

  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }

}
