/*
 * Patches Jackson's shared serializer cache in the same way. After confirming that _sharedMap
 * exists, it selects either the single findSerializer(Class) form or the typed and untyped lookup
 * pair. Each instance registers as a weakly wrapped listener, and lookups first ask the reloader
 * to check the requested class. The added onClassEvent logs, then removes the entries keyed by the
 * changed class. An unrecognised layout returns before any edit, leaving the class as loaded.
 */
package org.zeroturnaround.jrebel.jackson.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerializerCacheCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod findSerMethod = null, typedValueSerMethod = null, untypedValueSerMethod = null;

    try {
        // _sharedMap is the field the injected onClassEvent clears; if it is absent, that source
        // cannot compile, so the class is skipped.
        ctClass.getDeclaredField("_sharedMap");
    } catch (NotFoundException e) {
        // Unknown class layout, leave it untouched
        return;
    }

    try {
        findSerMethod = ctClass.getMethod("findSerializer",
            "(Ljava/lang/Class;)Lorg/codehaus/jackson/map/JsonSerializer;");
    } catch (NotFoundException e) {
        // Not Jackson <1.5
        try {
            // This lookup runs only when findSerializer is absent, and a failure in either of the
            // two lookups returns before any change is made.
            typedValueSerMethod = ctClass.getMethod("typedValueSerializer",
                    "(Ljava/lang/Class;)Lorg/codehaus/jackson/map/JsonSerializer;");
            untypedValueSerMethod = ctClass.getMethod("untypedValueSerializer",
                    "(Ljava/lang/Class;)Lorg/codehaus/jackson/map/JsonSerializer;");
        } catch (NotFoundException e2) {
            // Unknown class layout, leave it untouched
            return;
        }
    }


    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Jackson-SerializerCache: \");",
        ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // In Javassist, getConstructors returns only public constructors, unlike the
    // getDeclaredConstructors used by the sibling processors.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
        CtConstructor constructor = constructors[i];
        // Registering only from super-calling constructors keeps one registration per instance,
        // even when constructors delegate with this(...).
        if (constructor.callsSuper()) {
          constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
        }
    }

    if(findSerMethod != null) {
        processVersionsPre15(ctClass, findSerMethod);
    } else {
        processVersionsSince15(ctClass, typedValueSerMethod, untypedValueSerMethod);
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "\t return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", ctClass));
  }


  private void processVersionsPre15(CtClass ctClass, CtMethod findMethod) throws CannotCompileException {
      // $1 is the requested Class, so the reload check runs before the shared cache is consulted
      // for it.
      findMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
      ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {" +
            "  jrLogger.log(\"Clearing cache for: \" + clazz);"+
            "  _sharedMap.remove(new org.codehaus.jackson.map.type.ClassKey(clazz));"+
            "}", ctClass));
  }

  private void processVersionsSince15(CtClass ctClass, CtMethod typedValueSerMethod, CtMethod untypedValueSerMethod) throws CannotCompileException {
      // Both entry points get the check so that a lookup through either one sees the reloaded
      // class.
      typedValueSerMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
      untypedValueSerMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
      // Two removals are needed because one class can be cached under a typed key and an untyped
      // key at once.
      ctClass.addMethod(CtNewMethod.make(
                "public void onClassEvent(int eventType, Class clazz) {" +
                "  jrLogger.log(\"Clearing cache for: \" + clazz);"+
                "  _sharedMap.remove(new org.codehaus.jackson.map.ser.SerializerCache.TypedKeyRaw(clazz));"+
                "  _sharedMap.remove(new org.codehaus.jackson.map.ser.SerializerCache.UntypedKeyRaw(clazz));"+
                "}", ctClass));
  }
}
