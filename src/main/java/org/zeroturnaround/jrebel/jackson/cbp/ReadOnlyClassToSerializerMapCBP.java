/*
 * Patches Jackson's read-only class-to-serializer map so cached serializers are dropped when their
 * class reloads. It first checks the class layout, then picks one of two shapes: a single
 * get(Class) lookup, or a pair of typed and untyped lookups. Both shapes get a logger, the
 * listener interface, per-instance registration and a priority method. The helper for each shape
 * adds the reload check before lookups and an onClassEvent that removes the matching keys from
 * _map. A layout matching neither shape is left unchanged.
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

public class ReadOnlyClassToSerializerMapCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod getMethod = null;
    CtMethod typedValueSerMethod = null;
    CtMethod untypedValueSerMethod = null;

    try {
        // The injected onClassEvent removes entries from _map, so without that field the class is
        // returned untouched rather than failing to compile.
        ctClass.getDeclaredField("_map");
    } catch (NotFoundException e) {
        // Unknown class layout, leave it untouched
        return;
    }

    try {
        // getMethod matches on a JVM descriptor, so only an exact Class-to-JsonSerializer
        // signature is accepted.
        getMethod = ctClass.getMethod("get", "(Ljava/lang/Class;)Lorg/codehaus/jackson/map/JsonSerializer;");
    } catch (NotFoundException e) {
        // Not Jackson <1.5
        try {
            // Both methods must exist; if either is missing, the method returns before any edit,
            // so the class is never half patched.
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

    // The logger is static, so it is created once per patched class, and onClassEvent writes one
    // line to it for each cleared class.
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Jackson-ReadOnlyClassToSerializerMap: \");",
      ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }

    // Exactly one branch applies: getMethod is non-null only when the single-lookup form was
    // found, and otherwise both typed and untyped methods are set.
    if(getMethod != null) {
        processVersionsPre15(ctClass, getMethod);
    } else {
        processVersionsSince15(ctClass, typedValueSerMethod, untypedValueSerMethod);
    }
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "\t return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", ctClass));
  }

    private void processVersionsPre15(CtClass ctClass, CtMethod getMethod) throws CannotCompileException {
        // $1 is the requested Class, so the reload check runs before the map is consulted for it.
        getMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
        CtMethod onClassEventMethod = CtNewMethod.make(
                    "public void onClassEvent(int eventType, Class clazz) {" +
                    "  jrLogger.log(\"Clearing cache for: \" + clazz);"+
                    "  _map.remove(new org.codehaus.jackson.map.type.ClassKey(clazz));"+
                    "}", ctClass);
        ctClass.addMethod(onClassEventMethod);
    }

    private void processVersionsSince15(CtClass ctClass, CtMethod typedValueSerMethod, CtMethod untypedValueSerMethod) throws CannotCompileException {
        // Both lookups get the check so that a request through either one sees the reloaded class.
        typedValueSerMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
        untypedValueSerMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
        // One class can be cached under both a typed key and an untyped key, so both are removed.
        CtMethod onClassEventMethod = CtNewMethod.make(
                    "public void onClassEvent(int eventType, Class clazz) {" +
                    "  jrLogger.log(\"Clearing cache for: \" + clazz);"+
                    "  _map.remove(new org.codehaus.jackson.map.ser.SerializerCache.TypedKeyRaw(clazz));"+
                    "  _map.remove(new org.codehaus.jackson.map.ser.SerializerCache.UntypedKeyRaw(clazz));"+
                    "}", ctClass);
        ctClass.addMethod(onClassEventMethod);
    }
}
