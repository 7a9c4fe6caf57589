package org.zeroturnaround.jrebel.jackson;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.StandInAgent;

/**
 * The start and the dependency check. The tests run under the host stand-in (see pom.xml), which
 * enables the plug-in for the first class loader that holds Jackson 1.0 to 1.6.
 */
public class JacksonPluginTest {

  /**
   * Loaders are kept per version so that every test, here and in CacheEvictionTest, sees the same
   * Jackson classes and the plug-in state tied to that loader.
   */
  private static final Map<String, ClassLoader> LOADERS = new HashMap<String, ClassLoader>();

  /**
   * One class loader per Jackson version, over the jars that the build copies to target/.
   */
  public static synchronized ClassLoader jackson(String version) throws Exception {
    if (!LOADERS.containsKey(version)) {
      // The build must have created this folder, since listFiles gives null for a folder that does
      // not exist.
      File[] jars = new File("target/jackson-" + version).listFiles();
      URL[] urls = new URL[jars.length];
      for (int i = 0; i < jars.length; i++) {
        urls[i] = jars[i].toURI().toURL();
      }
      // The parent is the test's loader, so the test's own classes are shared. Jackson must stay
      // off the test class path, or the parent would supply it first.
      LOADERS.put(version, new URLClassLoader(urls, JacksonPluginTest.class.getClassLoader()));
    }
    return LOADERS.get(version);
  }

  private static boolean dependenciesFound(ClassLoader loader) {
    return new JacksonPlugin().checkDependencies(loader, StandInAgent.classResources(loader));
  }

  @Test
  public void dependencyCheckAcceptsJacksonUpTo16Only() throws Exception {
    assertTrue(dependenciesFound(jackson("1.6.9")));
    assertFalse(dependenciesFound(jackson("1.9.13")));
    // The test's own loader sees no Jackson at all.
    assertFalse(dependenciesFound(getClass().getClassLoader()));
  }

  @Test
  public void enabledPluginMakesObjectMapperAListener() throws Exception {
    // Loading ObjectMapper through a 1.x loader is what makes the agent transform it.
    Class<?> mapper = jackson("1.4.5").loadClass("org.codehaus.jackson.map.ObjectMapper");
    assertTrue(ClassEventListener.class.isAssignableFrom(mapper));
  }

}
