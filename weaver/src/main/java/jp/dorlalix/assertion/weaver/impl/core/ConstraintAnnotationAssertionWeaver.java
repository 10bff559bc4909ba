package jp.dorlalix.assertion.weaver.impl.core;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;

/**
 * Weavers for the constraint annotation must implement this interface.
 */
public interface ConstraintAnnotationAssertionWeaver {

  /**
   * Get the {@code Class} of constraint annotation which this weaver handles.
   * 
   * @return the {@code Class} of constraint annotation which this weaver handles
   */
  Class<? extends Annotation> getTargetConstraintAnnotation();

  /**
   * Weave assertion process for return value constraint.
   * 
   * @param method - the method which is target for the constraint annotation
   * @param rawAnnotation - the annotation which is target for the constraint
   * @return assertion woven or not
   * @throws IllegalUseOfReturnValueConstraintAnnotationException - the method is wrong.
   */
  boolean weaveReturnValueConstraintAssertion(
    CtMethod method, javassist.bytecode.annotation.Annotation rawAnnotation)
    throws IllegalUseOfReturnValueConstraintAnnotationException;

  /**
   * Weave assertion process for parameter constraint.
   * 
   * @param behavior - the method or constructor which is target for the constraint annotation
   * @param paramIndex - the parameter index in the method parameter list
   * @param rawAnnotation - the annotation which is target for the constraint
   * @return assertion woven or not
   * @throws IllegalUseOfParameterConstraintAnnotationException - the annotation is wrong.
   */
  boolean weaveParameterConstraintAssertion(
    CtBehavior behavior,
    int paramIndex,
    javassist.bytecode.annotation.Annotation rawAnnotation)
    throws IllegalUseOfParameterConstraintAnnotationException;
}
