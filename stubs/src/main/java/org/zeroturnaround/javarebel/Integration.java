package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the host SDK: the bytecode processors that plug-ins register, by class name. The
 * agent hands a class of that name to its processor in whichever class loader defines it.
 */
public class Integration {

  private final Map<String, JavassistClassBytecodeProcessor> processors =
      new ConcurrentHashMap<String, JavassistClassBytecodeProcessor>();

  /**
   * cl is the class loader that the processor comes from; the stand-in needs no more of it.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, JavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  JavassistClassBytecodeProcessor getProcessor(String className) {
    return processors.get(className);
  }

}
