/*
 * Records a violation in which an ancestor method's return value carries a constraint annotation
 * that the overriding method does not repeat. The constructor rejects null arguments, then builds
 * the description and the method and annotation info objects once, and the getters return them
 * unchanged. getDetailedDescription lays out the ancestor and overriding methods as labeled rows,
 * each value produced by an ExceptionUtils helper, and getMessage gives only the short
 * description.
 */
package jp.dorlalix.assertion.weaver.impl.exception;

import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.exception.IllegalReturnValueConstraintAnnotationOverridingException;
import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.impl.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.MethodInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class IllegalReturnValueConstraintAnnotationOverridingExceptionImpl
extends IllegalReturnValueConstraintAnnotationOverridingException {

  private final String description;
  private final MethodInfo ancestorMethod;
  private final AnnotationInfo ancestorAnnotation;
  private final MethodInfo targetMethod;

  public IllegalReturnValueConstraintAnnotationOverridingExceptionImpl(
    final CtMethod ancestorCtMethod,
    final Annotation ancestorAnnotation,
    final CtMethod targetCtMethod) {

    if (null == ancestorCtMethod) {
      throw new IllegalArgumentException("ancestorCtMethod is null.");
    }
    if (null == ancestorAnnotation) {
      throw new IllegalArgumentException("targetAnnotation is null.");
    }
    if (null == targetCtMethod) {
      throw new IllegalArgumentException("targetCtMethod is null.");
    }
    // The annotation's simple name is resolved through the overriding method's class pool, the
    // same pool handed to the AnnotationInfoImpl below.
    this.description =
      "The following overriding method must be annotated by @" +
      JavassistUtils.getSimpleName(
        JavassistUtils.getClassPool(targetCtMethod), ancestorAnnotation) + ".";
    this.ancestorMethod = new MethodInfoImpl(ancestorCtMethod);
    this.ancestorAnnotation =
      new AnnotationInfoImpl(
        JavassistUtils.getClassPool(targetCtMethod),
        ancestorAnnotation);
    this.targetMethod = new MethodInfoImpl(targetCtMethod);
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public MethodInfo getAncestorMethod() {
    return ancestorMethod;
  }

  @Override
  public AnnotationInfo getAncestorAnnotation() {
    return ancestorAnnotation;
  }

  @Override
  public MethodInfo getTargetMethod() {
    return targetMethod;
  }

  /**
   * The target behavior is the overriding method, the same object getTargetMethod returns.
   */
  @Override
  public BehaviorInfo getTargetBehavior() {
    return targetMethod;
  }

  @Override
  public String getDetailedDescription() {
    final StringBuilder sb = new StringBuilder();
    // The location value ends in a line break, so the header reads e.g. "... does not exist at
    // pkg.Type.method(Type.java:42)" on one line; without a line number it shows "(Type.java:-1)
    // // line number is not available".
    sb.append("An expected constraint annotation for return value does not exist " +
      ExceptionUtils.getLocationLineValue(this.targetMethod));
    sb.append("  description       : " + description + "\n");
    sb.append("  ancestor method\n");
    sb.append("    location        : " + ExceptionUtils.getLocationLineValue(ancestorMethod)); // Line includes line break
    sb.append("    source file     : " + ExceptionUtils.getSourceFileLineValue(ancestorMethod)); // Line includes line break
    sb.append("    method          : " + ExceptionUtils.getMethodLineBody(ancestorMethod));
    // Return type rows print getName of the return type, whereas the method row above prefixes the
    // long name with getSimpleName of that type.
    sb.append("    return type     : " + ExceptionUtils.getReturnTypeLineBody(ancestorMethod));
    sb.append("    annotation      : " + ExceptionUtils.getAnnotationLineBody(ancestorAnnotation));
    sb.append("  overriding method\n");
    sb.append("    location        : " + ExceptionUtils.getLocationLineValue(targetMethod)); // Line includes line break
    sb.append("    source file     : " + ExceptionUtils.getSourceFileLineValue(targetMethod)); // Line includes line break
    sb.append("    method          : " + ExceptionUtils.getMethodLineBody(targetMethod));
    sb.append("    return type     : " + ExceptionUtils.getReturnTypeLineBody(targetMethod));
    return sb.toString();
  }

  @Override
  public String getMessage() {
    return getDescription();
  }
}
