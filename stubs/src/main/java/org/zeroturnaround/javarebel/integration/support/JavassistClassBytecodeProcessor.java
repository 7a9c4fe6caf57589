package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * Stand-in for the host SDK: a bytecode processor that changes a class through Javassist.
 */
public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * Makes the CtClass from the class's bytes, in a ClassPool that sees the class loader's classes
   * and the stand-in's own, hands it to process and returns the bytes that come out.
   */
  public byte[] process(ClassLoader cl, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new LoaderClassPath(JavassistClassBytecodeProcessor.class.getClassLoader()));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }

}
