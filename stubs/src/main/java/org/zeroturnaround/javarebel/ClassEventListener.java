package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host SDK: told by the reloader when a class is reloaded.
 */
public interface ClassEventListener {

  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();

}
