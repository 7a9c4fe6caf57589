package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's reloader. It swaps no bytecode, which is the real host's work: it only
 * notices that a class's .class file has another last-modified time and tells the listeners.
 */
public class Reloader {

  private final Map<Class<?>, Long> times = new WeakHashMap<Class<?>, Long>();

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  /**
   * The first check of a class records the time of its .class file and returns false. A later
   * check that finds another time records it, tells every listener and returns true.
   */
  public boolean checkAndReload(Class<?> c) {
    long time = lastModified(c);
    synchronized (times) {
      Long seen = times.put(c, time);
      if (seen == null || seen == time) {
        return false;
      }
    }
    for (ClassEventListener listener : listeners) {
      // The event type: the stand-in has only the one event, a reload.
      listener.onClassEvent(0, c);
    }
    return true;
  }

  /**
   * Only class files in folders are watched; a class from a jar or the JDK never reloads here.
   */
  private static long lastModified(Class<?> c) {
    ClassLoader cl = c.getClassLoader();
    URL url = cl == null ? null : cl.getResource(c.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol())) {
      return 0;
    }
    try {
      return new File(url.toURI()).lastModified();
    } catch (URISyntaxException e) {
      return 0;
    }
  }

}
