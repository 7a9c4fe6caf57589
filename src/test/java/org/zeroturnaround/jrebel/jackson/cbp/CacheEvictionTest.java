package org.zeroturnaround.jrebel.jackson.cbp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.zeroturnaround.jrebel.jackson.JacksonPluginTest;
import org.zeroturnaround.jrebel.jackson.ReloadExample;

/**
 * Jobs of the four processors, for each Jackson layout: after a bean's class is reloaded, the
 * next write and read leave new serializers and deserializers for it in each cache.
 */
@RunWith(Parameterized.class)
public class CacheEvictionTest {

  @Parameters(name = "Jackson {0}")
  public static List<String> versions() {
    // Each version has its own cache layout, reached through the field paths below.
    return Arrays.asList("1.2.1", "1.4.5", "1.6.9");
  }

  private final String version;

  public CacheEvictionTest(String version) {
    this.version = version;
  }

  @Test
  public void readOnlyClassToSerializerMapDropsReloadedClass() throws Exception {
    assertRenewed("_serializerProvider", "_serializerCache", "_readOnlyMap", "_map");
  }

  @Test
  public void serializerCacheDropsReloadedClass() throws Exception {
    assertRenewed("_serializerProvider", "_serializerCache", "_sharedMap");
  }

  @Test
  public void objectMapperDropsReloadedRootDeserializer() throws Exception {
    assertRenewed("_rootDeserializers");
  }

  @Test
  public void stdDeserializerProviderDropsReloadedClass() throws Exception {
    assertRenewed("_deserializerProvider", "_cachedDeserializers");
  }

  /**
   * Writes and reads a bean, reloads its class, does both again and checks that the cache at the
   * end of the field path holds a new instance under a key it held before.
   */
  private void assertRenewed(String... path) throws Exception {
    // A new mapper per test starts with empty caches, while the class loader and its Jackson
    // classes are shared.
    Object mapper = JacksonPluginTest.jackson(version)
        .loadClass("org.codehaus.jackson.map.ObjectMapper").newInstance();
    ReloadExample.roundTrip(mapper, new ReloadExample.Person());
    // The map is copied because the live cache changes in the second round.
    Map<?, ?> before = new HashMap<Object, Object>(cache(mapper, path));
    // An empty cache after the first round would make the check below pass nothing.
    assertFalse(before.isEmpty());

    // Each test moves the same file time forward again, so every test sees a new time.
    ReloadExample.touch(ReloadExample.Person.class);
    ReloadExample.roundTrip(mapper, new ReloadExample.Person());
    Map<?, ?> after = cache(mapper, path);
    boolean renewed = false;
    for (Map.Entry<?, ?> entry : before.entrySet()) {
      Object now = after.get(entry.getKey());
      // One key that now maps to another instance is enough. A key that is gone, or maps to the
      // same instance, does not count.
      renewed |= now != null && now != entry.getValue();
    }
    assertTrue(path[path.length - 1] + " kept the old instances", renewed);
  }

  private static Map<?, ?> cache(Object o, String... path) throws Exception {
    for (String name : path) {
      // getDeclaredField sees only fields declared on the object's own class, not on its
      // superclasses.
      Field field = o.getClass().getDeclaredField(name);
      field.setAccessible(true);
      o = field.get(o);
    }
    // The last field on the path must hold a Map.
    return (Map<?, ?>) o;
  }

}
