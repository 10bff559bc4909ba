/*
 * Wraps a Javassist annotation as an AnnotationInfo. The annotation's class is resolved through
 * the given ClassPool once, in the constructor, and kept as a TypeInfoImpl. Each name accessor
 * delegates to that stored type.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.ClassPool;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class AnnotationInfoImpl implements AnnotationInfo {

  private final TypeInfo type;

  /**
   * @param classPool コンテキストクラスの {@link ClassPool}
   * @param annotation {@link Annotation}
   */
  public AnnotationInfoImpl(final ClassPool classPool, final javassist.bytecode.annotation.Annotation annotation) {
    super();
    if (classPool == null) {
      throw new IllegalArgumentException("classPool is null.");
    }
    if (annotation == null) {
      throw new IllegalArgumentException("annotation is null.");
    }

    // Resolving here means getType, getName and getSimpleName all share the one TypeInfoImpl built
    // for this instance.
    this.type = new TypeInfoImpl(JavassistUtils.getCtClass(classPool, annotation));
  }

  @Override
  public TypeInfo getType() {
    return this.type;
  }

  @Override
  public String getName() {
    return this.type.getName();
  }

  @Override
  public String getSimpleName() {
    return this.type.getSimpleName();
  }

}
