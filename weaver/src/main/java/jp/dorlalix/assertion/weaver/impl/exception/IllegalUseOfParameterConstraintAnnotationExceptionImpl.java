/*
 * Records an illegal placement of a constraint annotation on one parameter of a method or
 * constructor, with a description supplied by the caller. The constructor checks for nulls and
 * converts the Javassist behavior, annotation and parameter index into info objects.
 * getDetailedDescription tests whether the behavior info is a ConstructorInfo to pick its wording
 * and how the signature row is written, and getMessage returns only the description.
 */
package jp.dorlalix.assertion.weaver.impl.exception;

import javassist.CtBehavior;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ConstructorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.impl.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.ParameterInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class IllegalUseOfParameterConstraintAnnotationExceptionImpl
extends IllegalUseOfParameterConstraintAnnotationException {

  private final String description;

  private final AnnotationInfo targetAnnotation;

  private final BehaviorInfo targetBehavior;

  private final ParameterInfo targetParameter;

  public IllegalUseOfParameterConstraintAnnotationExceptionImpl(
    final String description,
    final int parameterIndex,
    final CtBehavior targetCtBehavior,
    final Annotation targetAnnotation) {

    if (null == description) {
      throw new IllegalArgumentException("description is null.");
    }
    if (null == targetCtBehavior) {
      throw new IllegalArgumentException("targetCtBehavior is null.");
    }
    if (null == targetAnnotation) {
      throw new IllegalArgumentException("targetAnnotation is null.");
    }

    this.description = description;
    this.targetAnnotation =
      new AnnotationInfoImpl(JavassistUtils.getClassPool(targetCtBehavior), targetAnnotation);
    // createBehaviorInfo yields a ConstructorInfoImpl for a CtConstructor and otherwise casts to
    // CtMethod and yields a MethodInfoImpl.
    this.targetBehavior = ExceptionUtils.createBehaviorInfo(targetCtBehavior);
    this.targetParameter = new ParameterInfoImpl(parameterIndex, targetCtBehavior);
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public AnnotationInfo getTargetAnnotation() {
    return targetAnnotation;
  }

  @Override
  public BehaviorInfo getTargetBehavior() {
    return targetBehavior;
  }

  @Override
  public ParameterInfo getTargetParameter() {
    return targetParameter;
  }

  @Override
  public String getDetailedDescription() {
    final boolean isConstructor = ConstructorInfo.class.isInstance(targetBehavior);
    final String behaviorStr = isConstructor ? "constructor" : "method";
    // Both labels are twenty characters wide, so with the " : " separator their colon sits under
    // the colon of the "  description        : " row.
    final String targetBehaviorStr = isConstructor ? "  constructor       " : "  method            ";
    // Two leading and three trailing blanks around the fifteen-character "parameter name " or
    // "parameter index" give the same twenty-character width as the other labels.
    final String paramLineTitleStr = ExceptionUtils.getParameterLineTitle(targetParameter, 2, 3);
    final StringBuilder sb = new StringBuilder();
    sb.append("Illegal use of @" + this.targetAnnotation.getSimpleName() + " for a " + behaviorStr + " parameter " +
      ExceptionUtils.getLocationLineValue(this.targetBehavior));
    sb.append("  description        : " + description + "\n");
    sb.append("  source file        : " + ExceptionUtils.getSourceFileLineValue(targetBehavior));
    sb.append(targetBehaviorStr + " : " + getMethodOrConstructorLineValue(targetBehavior));
    sb.append(paramLineTitleStr + " : " + ExceptionUtils.getParameterLineBody(targetParameter));
    sb.append("  parameter type     : " + ExceptionUtils.getParameterTypeLineBody(targetParameter));
    sb.append("  annotation         : " + ExceptionUtils.getAnnotationLineBody(targetAnnotation));
    return sb.toString();
  }

  @Override
  public String getMessage() {
    return getDescription();
  }

  /**
   * Constructors are shown by their long name alone, as they have no return type; methods go
   * through getMethodLineBody, which prefixes the return type's simple name.
   */
  private String getMethodOrConstructorLineValue(final BehaviorInfo behaviorInfo) {
    final boolean isConstructor = ConstructorInfo.class.isInstance(behaviorInfo);
    return isConstructor ?
        behaviorInfo.getLongName() + "\n" :
        ExceptionUtils.getMethodLineBody(MethodInfo.class.cast(behaviorInfo));
  }
}
