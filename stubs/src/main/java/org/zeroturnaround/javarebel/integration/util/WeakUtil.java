package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Stand-in for the host SDK: lets a listener register without being kept alive by the reloader.
 */
public class WeakUtil {

  /**
   * Returns a listener that holds the given one through a weak reference and forwards events to
   * it while it lives.
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        ClassEventListener target = ref.get();
        return target == null ? PRIORITY_DEFAULT : target.priority();
      }
    };
  }

}
