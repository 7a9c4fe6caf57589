/*
 * Builds a fieldless class under each cache's real name with Javassist and checks that the
 * serializer-cache processors return its bytes untouched.
 */
package org.zeroturnaround.jrebel.jackson.cbp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UnknownLayoutTest {

  /**
   * A serializer cache without the map field that the generated code uses comes back unchanged,
   * even where it has the lookup methods.
   */
  @Test
  public void cacheWithoutItsMapIsLeftUnchanged() throws Exception {
    check(new SerializerCacheCBP(), "org.codehaus.jackson.map.ser.SerializerCache");
    check(new ReadOnlyClassToSerializerMapCBP(), "org.codehaus.jackson.map.ser.ReadOnlyClassToSerializerMap");
  }

  private void check(JavassistClassBytecodeProcessor processor, String className) throws Exception {
    // Passing true adds the system class path, so java.lang types such as Class resolve when the
    // method sources below compile.
    ClassPool cp = new ClassPool(true);
    // The return type must exist in this pool, or compiling the get and findSerializer sources
    // fails.
    cp.makeClass("org.codehaus.jackson.map.JsonSerializer");
    CtClass ctClass = cp.makeClass(className);
    ctClass.addMethod(CtNewMethod.make(
        "public org.codehaus.jackson.map.JsonSerializer get(Class c) { return null; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public org.codehaus.jackson.map.JsonSerializer findSerializer(Class c) { return null; }", ctClass));
    byte[] bytecode = ctClass.toBytecode();
    // Both the byte count and every byte must match; any rewrite by the processor fails the check.
    assertArrayEquals(bytecode, processor.process(getClass().getClassLoader(), bytecode));
  }

}
