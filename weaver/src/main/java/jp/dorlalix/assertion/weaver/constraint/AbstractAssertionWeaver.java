/*
 * Weaves constraint assertions for the single annotation type it is built with, leaving the
 * type-specific checks and code generation to subclasses. Each public entry point first runs the
 * subclass validation, then returns early for abstract methods, which have no body to insert into,
 * and only then calls the subclass weaving hook. The static helpers build the javassist source
 * statement that those hooks insert: a failing parameter check throws IllegalArgumentException,
 * and a failing return value check throws IllegalStateException.
 */
package jp.dorlalix.assertion.weaver.constraint;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.ConstraintAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

public abstract class AbstractAssertionWeaver
    implements ConstraintAssertionWeaver {

  /**
   * The constraint annotation class this weaver handles, fixed at construction.
   */
  protected final Class<? extends Annotation> targetConstraintAnnotation;

  public AbstractAssertionWeaver(
      final Class<? extends Annotation> targetConstraintAnnotation) {
    this.targetConstraintAnnotation = targetConstraintAnnotation;
  }

  public Class<? extends Annotation> getTargetConstraintAnnotation() {
    return targetConstraintAnnotation;
  }

  //
  // parameter
  //
  public void weaveParameterConstraintAssertion(
      final CtBehavior ctBehavior,
      final CtClass paramType,
      final int paramIndex,
      final String paramValueIdentifier,
      final javassist.bytecode.annotation.Annotation annotation) {
    // Validation runs before the abstract check, so a constraint placed on an abstract method's
    // parameter is still validated even though nothing is woven for it.
    validateParameterConstraint(ctBehavior, paramType, paramIndex);
    if (JavassistUtils.isAbstract(ctBehavior)) {
      return;
    }
    doWeaveParameterConstraintAssertion(
        ctBehavior,
        paramType,
        paramIndex,
        paramValueIdentifier,
        annotation);
  }

  protected abstract void validateParameterConstraint(
      final CtBehavior ctBehavior,
      final CtClass paramType,
      final int paramIndex);

  protected abstract void doWeaveParameterConstraintAssertion(
      final CtBehavior ctBehavior,
      final CtClass paramType,
      final int paramIndex,
      final String paramValueIdentifier,
      final javassist.bytecode.annotation.Annotation annotation);

  //
  // return type
  //
  public void weaveReturnTypeConstraintAssertion(
      final CtMethod ctMethod,
      final CtClass returnType,
      final javassist.bytecode.annotation.Annotation annotation) {
    // As with parameters, the return type is validated even for abstract methods before weaving is
    // skipped.
    validateReturnTypeConstraint(ctMethod, returnType);
    if (JavassistUtils.isAbstract(ctMethod)) {
      return;
    }
    doWeaveReturnTypeConstraintAssertion(ctMethod, returnType, annotation);
  }

  protected abstract void doWeaveReturnTypeConstraintAssertion(
      final CtMethod ctMethod,
      final CtClass returnType,
      final javassist.bytecode.annotation.Annotation annotation);

  protected abstract void validateReturnTypeConstraint(
      final CtMethod ctMethod,
      final CtClass returnType);


  //
  // utilities
  //

  private static final String generateAssrtionStatement(
      final String assertionErrorCondition,
      final String message,
      final String exceptionName) {
    // For example, condition "$1 == null", message "x is null" and exception
    // IllegalArgumentException give: if ($1 == null) throw new IllegalArgumentException("x is
    // null"); The message is placed between quotes as given, with no escaping.
    return "if (" + assertionErrorCondition + ") "
             + "throw new " + exceptionName + "(\"" + message + "\");";
  }

  protected static final String generateParameterAssrtionStatement(
      final String assertionErrorCondition,
      final String message) {
    // Only the simple name is passed; the javassist compiler resolves java.lang classes without an
    // import.
    return generateAssrtionStatement(
        assertionErrorCondition,
        message,
        IllegalArgumentException.class.getSimpleName());
  }

  protected static final String generateReturnValueAssrtionStatement(
      final String assertionErrorCondition,
      final String message) {
    return generateAssrtionStatement(
        assertionErrorCondition,
        message,
        IllegalStateException.class.getSimpleName());
  }

}
