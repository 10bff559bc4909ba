/*
 * Records a violation in which an ancestor method's parameter carries a constraint annotation but
 * the overriding method's parameter at the same index does not. The constructor rejects null
 * methods and annotation, then converts the Javassist objects into info objects once, and every
 * getter returns those stored objects unchanged. getDetailedDescription formats them into an
 * aligned multi-line report through the static helpers of ExceptionUtils, ancestor side first and
 * overriding side second, while getMessage yields only the one-sentence description.
 */
package jp.dorlalix.assertion.weaver.impl.exception;

import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.exception.IllegalParameterConstraintAnnotationOverridingException;
import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.impl.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.MethodInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.ParameterInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class IllegalParameterConstraintAnnotationOverridingExceptionImpl
extends IllegalParameterConstraintAnnotationOverridingException {

  private final String description;
  private final MethodInfo ancestorMethod;
  private final ParameterInfo ancestorParameter;
  private final AnnotationInfo ancestorAnnotation;
  private final MethodInfo targetMethod;
  private final ParameterInfo targetParameter;

  public IllegalParameterConstraintAnnotationOverridingExceptionImpl(
    final int parameterIndex,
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

    // The annotation is named by its simple name, resolved through the ancestor method's class
    // pool, so an annotation with simple name Foo gives "...must be annotated by @Foo."
    this.description =
      "The following parameter of the overriding method must be annotated by @" +
      JavassistUtils.getSimpleName(
        JavassistUtils.getClassPool(ancestorCtMethod), ancestorAnnotation) + ".";
    this.ancestorMethod = new MethodInfoImpl(ancestorCtMethod);
    // The same parameterIndex builds both parameter infos, so the ancestor and overriding rows
    // describe the parameter at one position in the two signatures.
    this.ancestorParameter = new ParameterInfoImpl(parameterIndex, ancestorCtMethod);
    this.ancestorAnnotation =
      new AnnotationInfoImpl(
        JavassistUtils.getClassPool(ancestorCtMethod),
        ancestorAnnotation);
    this.targetMethod = new MethodInfoImpl(targetCtMethod);
    this.targetParameter = new ParameterInfoImpl(parameterIndex, targetCtMethod);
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
  public ParameterInfo getAncestorParameter() {
    return ancestorParameter;
  }

  @Override
  public AnnotationInfo getAncestorAnnotation() {
    return ancestorAnnotation;
  }

  @Override
  public MethodInfo getTargetMethod() {
    return targetMethod;
  }

  @Override
  public ParameterInfo getTargetParameter() {
    return targetParameter;
  }

  /**
   * The overriding method, not the ancestor, is reported as the target behavior; it is the same
   * object getTargetMethod returns.
   */
  @Override
  public BehaviorInfo getTargetBehavior() {
    return targetMethod;
  }

  @Override
  public String getDetailedDescription() {
    // Four leading blanks and none after: "parameter name " and "parameter index" are both fifteen
    // characters, so either title is nineteen wide and its " : " colon lines up with the colon of
    // the fixed "    location        : " labels.
    final String ancestorParamTitle = ExceptionUtils.getParameterLineTitle(ancestorParameter, 4, 0);
    final String targetParamTitle = ExceptionUtils.getParameterLineTitle(targetParameter, 4, 0);
    final StringBuilder sb = new StringBuilder();
    // The location value starts with "at " and ends in its own line break, so the header sentence
    // and the location share one line and no newline is appended here or after the location and
    // source file rows.
    sb.append("An expected constraint annotation for a method parameter does not exist " +
      ExceptionUtils.getLocationLineValue(this.targetMethod));
    sb.append("  description       : " + description + "\n");
    sb.append("  ancestor method\n");
    sb.append("    location        : " + ExceptionUtils.getLocationLineValue(ancestorMethod)); // Line includes line break
    sb.append("    source file     : " + ExceptionUtils.getSourceFileLineValue(ancestorMethod)); // Line includes line break
    sb.append("    method          : " + ExceptionUtils.getMethodLineBody(ancestorMethod));
    // The value reads as "name [index = 0]", or only "0" when the parameter name is not available,
    // the same condition that picked the title wording.
    sb.append(ancestorParamTitle + " : " + ExceptionUtils.getParameterLineBody(ancestorParameter));
    sb.append("    parameter type  : " + ExceptionUtils.getParameterTypeLineBody(ancestorParameter));
    sb.append("    annotation      : " + ExceptionUtils.getAnnotationLineBody(ancestorAnnotation));
    sb.append("  overriding method\n");
    sb.append("    location        : " + ExceptionUtils.getLocationLineValue(targetMethod)); // Line includes line break
    sb.append("    source file     : " + ExceptionUtils.getSourceFileLineValue(targetMethod)); // Line includes line break
    sb.append("    method          : " + ExceptionUtils.getMethodLineBody(targetMethod));
    sb.append(targetParamTitle + " : " + ExceptionUtils.getParameterLineBody(targetParameter));
    sb.append("    parameter type  : " + ExceptionUtils.getParameterTypeLineBody(targetParameter));
    return sb.toString();
  }

  /**
   * Only the short description is returned; the full report comes from getDetailedDescription.
   */
  @Override
  public String getMessage() {
    return getDescription();
  }
}
