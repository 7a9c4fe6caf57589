/*
 * Patches Jackson's standard deserializer provider so its cached deserializers follow class
 * reloads. Before the cached lookup, the patched class checks the raw class of its JavaType
 * argument for a reload. Each instance registers as a weakly wrapped class event listener. The
 * added onClassEvent removes the _cachedDeserializers entry keyed by the type built from the
 * changed class.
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

public class StdDeserializerProviderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.codehaus.jackson.map.type");

    CtMethod deserMethod = ctClass.getDeclaredMethod("_findCachedDeserializer");

    // The JavaType is the first parameter here, so $1 is used, and a null raw class skips the
    // check.
    deserMethod.insertBefore(
        "Class c = $1.getRawClass();" +
        "if (c != null) {" +
        "  ReloaderFactory.getInstance().checkAndReload(c);" +
        "}");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only super-calling constructors register, which gives one registration per instance.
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
    // A missing TypeFactory class or a missing type(Type) method both end in the catch and switch
    // the name to fromType.
    try {
      CtClass typeFactory = cp.get("org.codehaus.jackson.map.type.TypeFactory");
      typeFactory
          .getDeclaredMethod("type", new CtClass[]{cp.get(java.lang.reflect.Type.class.getName())});
    } catch (NotFoundException e) {
      methodName = "fromType";
    }

    // The name is spliced into the source, so onClassEvent calls whichever factory method this
    // Jackson build exposes.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
          "  _cachedDeserializers.remove(TypeFactory." + methodName + "(clazz));" +
          "}", ctClass));
  }

}
