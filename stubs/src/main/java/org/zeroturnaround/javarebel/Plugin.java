package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK: what the host asks of a plug-in. The host enables a plug-in the first
 * time checkDependencies answers true for a class loader, and then calls preinit.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

}
