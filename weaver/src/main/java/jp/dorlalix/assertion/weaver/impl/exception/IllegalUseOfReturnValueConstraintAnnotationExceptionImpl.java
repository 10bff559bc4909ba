/*
 * Records an illegal placement of a constraint annotation on a method's return value, carrying a
 * caller-supplied description. The constructor rejects null arguments and wraps the method and
 * annotation in info objects, and the one method info serves both getTargetBehavior and
 * getTargetMethod. getDetailedDescription renders a header with the method location followed by
 * rows built with ExceptionUtils, and getMessage returns just the description.
 */
package jp.dorlalix.assertion.weaver.impl.exception;

import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.impl.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.MethodInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class IllegalUseOfReturnValueConstraintAnnotationExceptionImpl
extends IllegalUseOfReturnValueConstraintAnnotationException {

  private final String description;

  private final AnnotationInfo targetAnnotation;

  private final MethodInfo targetMethod;

  public IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(
    final String description,
    final CtMethod targetCtMethod,
    final Annotation targetAnnotation) {

    if (null == description) {
      throw new IllegalArgumentException("description is null.");
    }
    if (null == targetCtMethod) {
      throw new IllegalArgumentException("targetCtMethod is null.");
    }
    if (null == targetAnnotation) {
      throw new IllegalArgumentException("targetAnnotation is null.");
    }

    this.description = description;
    this.targetMethod = new MethodInfoImpl(targetCtMethod);
    // The annotation info resolves names through the class pool of the annotated method.
    this.targetAnnotation = new AnnotationInfoImpl(JavassistUtils.getClassPool(targetCtMethod), targetAnnotation);
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public BehaviorInfo getTargetBehavior() {
    return targetMethod;
  }

  @Override
  public MethodInfo getTargetMethod() {
    return targetMethod;
  }

  @Override
  public AnnotationInfo getTargetAnnotation() {
    return targetAnnotation;
  }

  @Override
  public String getDetailedDescription() {

    final StringBuilder sb = new StringBuilder();
    // The header ends in the location value, which carries its own line break, so no newline is
    // appended after it.
    sb.append("Illegal use of @" + this.targetAnnotation.getSimpleName() + " for return value " +
        ExceptionUtils.getLocationLineValue(this.targetMethod));
    // Each row helper ends its value with a line break, so rows are appended back to back; every
    // label is sixteen characters wide, which keeps all colons in one column.
    sb.append("  description   : " + description + "\n");
    sb.append("  source file   : " + ExceptionUtils.getSourceFileLineValue(targetMethod));
    sb.append("  target method : " + ExceptionUtils.getMethodLineBody(targetMethod));
    sb.append("  return type   : " + ExceptionUtils.getReturnTypeLineBody(targetMethod));
    sb.append("  annotation    : " + ExceptionUtils.getAnnotationLineBody(targetAnnotation));
    return sb.toString();
  }

  @Override
  public String getMessage() {
    return getDescription();
  }
}
