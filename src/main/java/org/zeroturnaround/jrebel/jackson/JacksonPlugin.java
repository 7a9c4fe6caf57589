/*
 * Registers bytecode processors that patch four Jackson classes so their serializer and
 * deserializer caches respond to class reloads, and reports the plugin's identity strings. preinit
 * binds each processor to a class name through the shared integration instance. checkDependencies
 * decides whether the plugin applies by probing for two serializer classes.
 */
package org.zeroturnaround.jrebel.jackson;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jackson.cbp.ObjectMapperCBP;
import org.zeroturnaround.jrebel.jackson.cbp.ReadOnlyClassToSerializerMapCBP;
import org.zeroturnaround.jrebel.jackson.cbp.SerializerCacheCBP;
import org.zeroturnaround.jrebel.jackson.cbp.StdDeserializerProviderCBP;

public class JacksonPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    // Each processor is registered against its fully qualified class name and this plugin's own
    // class loader.
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.codehaus.jackson.map.ser.ReadOnlyClassToSerializerMap",
        new ReadOnlyClassToSerializerMapCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.jackson.map.ser.SerializerCache",
        new SerializerCacheCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.jackson.map.ObjectMapper",
        new ObjectMapperCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.jackson.map.deser.StdDeserializerProvider",
        new StdDeserializerProviderCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only the two serializer classes are probed, and a null resource for either one makes the
    // plugin report unmet dependencies.
    return (crs.getClassResource("org.codehaus.jackson.map.ser.ReadOnlyClassToSerializerMap") != null &&
        crs.getClassResource("org.codehaus.jackson.map.ser.SerializerCache") != null);
  }

  public String getId() {
    return "jackson_plugin";
  }

  public String getName() {
    return "Jackson plugin";
  }

  public String getDescription() {
    return "Supports reloading Jackson's JsonSerializer caches.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
