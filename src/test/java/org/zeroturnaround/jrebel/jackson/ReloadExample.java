package org.zeroturnaround.jrebel.jackson;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

/**
 * Example: writes two beans as JSON with Jackson 1.x and reads them back, then sets Person's
 * .class file to a later time, as a recompile would, and does both again. Run under the host
 * stand-in (see README), the second round shows the plug-in clearing Jackson's caches for Person.
 * Jackson is reached by reflection, since it stays off the project's class path.
 */
public class ReloadExample {

  public static class Person {
    public String name = "Ada";
    public int age = 36;
  }

  public static class Address {
    public String city = "Tartu";
  }

  public static void main(String[] args) throws Exception {
    // Class.forName goes through this class's loader, so Jackson must be on the class path at run
    // time.
    Object mapper = Class.forName("org.codehaus.jackson.map.ObjectMapper").newInstance();
    System.out.println("Round 1: " + roundTrip(mapper, new Person()) + " " + roundTrip(mapper, new Address()));
    // Only Person is touched. Address is written and read as before in round 2, so its output can
    // be compared with Person's.
    touch(Person.class);
    System.out.println("Round 2: " + roundTrip(mapper, new Person()) + " " + roundTrip(mapper, new Address()));
  }

  /**
   * Writes the bean as JSON, reads that back into a new bean and returns the new bean's JSON.
   */
  public static String roundTrip(Object mapper, Object bean) throws Exception {
    // Reading back and writing again puts both a deserializer and a serializer for the bean's
    // class into the mapper's caches.
    Object copy = mapper.getClass().getMethod("readValue", String.class, Class.class)
        .invoke(mapper, write(mapper, bean), bean.getClass());
    return write(mapper, copy);
  }

  private static String write(Object mapper, Object bean) throws Exception {
    StringWriter json = new StringWriter();
    mapper.getClass().getMethod("writeValue", Writer.class, Object.class).invoke(mapper, json, bean);
    return json.toString();
  }

  /**
   * Sets the class's .class file one second later, as a recompile would.
   */
  public static void touch(Class<?> c) throws Exception {
    // The class must come from a folder. A jar gives a URL that File cannot take, and a JDK class
    // has no class loader here.
    URL url = c.getClassLoader().getResource(c.getName().replace('.', '/') + ".class");
    File file = new File(url.toURI());
    // Setting a full second later lets file systems with coarse timestamps still store a different
    // time.
    file.setLastModified(file.lastModified() + 1000);
  }

}
