package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Stand-in for the host SDK: finds class files in one class loader without loading the classes.
 */
public interface ClassResourceSource {

  /**
   * Returns the class file of the named class, or null where the class loader does not see it.
   */
  URL getClassResource(String className);

}
