/*
 * Patches Jackson's ObjectMapper so its root deserializer cache follows class reloads. Before each
 * root lookup, the patched class asks the reloader to check the raw class of the requested type.
 * Every new instance registers itself as a weakly wrapped class event listener. The added
 * onClassEvent then drops the cache entry keyed by the type built from the changed class.
 */
package org.zeroturnaround.jrebel.jackson.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ObjectMapperCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source name ReloaderFactory, WeakUtil and TypeFactory without
    // package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.codehaus.jackson.map.type");

    CtMethod deserMethod = ctClass.getDeclaredMethod("_findRootDeserializer");
    // the JavaType is the last parameter
    int lastParam = deserMethod.getParameterTypes().length;

    deserMethod.insertBefore(
        "Class c = $" + lastParam + ".getRawClass();" +
        "if (c != null) {" +
        "  ReloaderFactory.getInstance().checkAndReload(c);" +
        "}");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super register, so an instance built through a this(...) chain
      // registers once instead of once per constructor.
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT;" +
            "}", ctClass));

    // Use TypeFactory.type(Type) where it exists, otherwise fall back to fromType
    String methodName = "type";
    // A missing TypeFactory class or a missing type(Type) method both land in the catch and select
    // fromType.
    try {
      CtClass typeFactory = cp.get("org.codehaus.jackson.map.type.TypeFactory");
      typeFactory
          .getDeclaredMethod("type", new CtClass[]{cp.get(java.lang.reflect.Type.class.getName())});
    } catch (NotFoundException e) {
      methodName = "fromType";
    }

    // The method name chosen above is spliced into the compiled source, so it has to be resolved
    // before this call.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
            "  _rootDeserializers.remove(TypeFactory." + methodName + "(clazz));" +
            "}", ctClass));
  }

}
