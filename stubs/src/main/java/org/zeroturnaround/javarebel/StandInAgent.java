package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the host: a -javaagent whose argument names the plug-in classes, separated by
 * commas. For each class loader that defines a class, every plug-in not yet enabled is asked for
 * its dependencies and enabled the first time it answers true. A class whose name has a registered
 * processor is handed to it; a processor that throws is printed and its class loads unchanged.
 */
public class StandInAgent implements ClassFileTransformer {

  private final List<Plugin> waiting = new ArrayList<Plugin>();

  private final Set<ClassLoader> checked = Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>());

  // Classes that the agent's own work loads are passed over.
  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    StandInAgent agent = new StandInAgent();
    for (String name : args.split(",")) {
      agent.waiting.add((Plugin) Class.forName(name.trim()).newInstance());
    }
    inst.addTransformer(agent);
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
      ProtectionDomain domain, byte[] bytecode) {
    if (loader == null || className == null || busy.get() != null) {
      return null;
    }
    busy.set(Boolean.TRUE);
    try {
      enablePlugins(loader);
      JavassistClassBytecodeProcessor processor =
          IntegrationFactory.getInstance().getProcessor(className.replace('/', '.'));
      return processor == null ? null : processor.process(loader, bytecode);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      busy.remove();
    }
  }

  /**
   * The class files that the loader sees, as the agent hands them to checkDependencies.
   */
  public static ClassResourceSource classResources(final ClassLoader loader) {
    return new ClassResourceSource() {
      public URL getClassResource(String name) {
        return loader.getResource(name.replace('.', '/') + ".class");
      }
    };
  }

  private synchronized void enablePlugins(ClassLoader loader) {
    if (!checked.add(loader)) {
      return;
    }
    ClassResourceSource crs = classResources(loader);
    for (Iterator<Plugin> it = waiting.iterator(); it.hasNext();) {
      Plugin plugin = it.next();
      if (plugin.checkDependencies(loader, crs)) {
        it.remove();
        System.out.println(plugin.getName() + " (" + plugin.getId() + ") enabled: " + plugin.getDescription());
        plugin.preinit();
      }
    }
  }

}
