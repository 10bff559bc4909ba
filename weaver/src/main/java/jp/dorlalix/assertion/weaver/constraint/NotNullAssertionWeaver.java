/*
 * Weaves null checks into methods. Annotated parameters get a condition inserted at the start of
 * the body, and return values get one inserted at the end that tests $_. Primitive types are
 * rejected at validation because they cannot hold null. The numeric and NotEmpty weavers each
 * create their own instance and call it for reference types.
 */
package jp.dorlalix.assertion.weaver.constraint;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.Weaver;
import jp.dorlalix.assertion.weaver.WeaverUtil;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link NotNull} weaver.
 */
public class NotNullAssertionWeaver extends AbstractAssertionWeaver {

   /*****************************************************************************
    * Instance methods.
    *****************************************************************************/

   /**
    * Constructor.
    */
   public NotNullAssertionWeaver() {
      super(NotNull.class);
   }

   /**
    * Validates a constraint on a parameter.
    *
    * @param paramIndex zero base
    */
   protected void validateParameterConstraint(
         final CtBehavior ctBehavior,
         final CtClass paramType, final int paramIndex) {
      final String parameterName =
            WeaverUtil.getParameterNamesEvenIfNoAvailableParameterNameInfo(ctBehavior)[paramIndex];
      final int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ctBehavior);

      // Primitives cannot be null, so the annotation is rejected on them; any reference type,
      // including arrays, is accepted.
      if (paramType.isPrimitive()) {
         throw new Weaver.NoSuitableAnnotatedParameterTypeException(
               getTargetConstraintAnnotation(),
               ctBehavior, paramType, paramIndex,
               parameterName, lineNumber);
      }
   }

   @Override
   protected void doWeaveParameterConstraintAssertion(
         final CtBehavior ctBehavior,
         final CtClass paramType,
         final int paramIndex,
         final String paramValueIdentifier,
         final Annotation annotation) {
      try {
         // The condition marks failure: it is true when the argument is null.
         final String assertionErrorCondition =
               paramValueIdentifier + " == null";
         // Produces e.g. "parameter 2(zero base) is null." for the third parameter; the value
         // itself is left out, since it can only be null here.
         final String message =
               "parameter " + paramIndex + "(zero base)" + " is null.";
         final String assertionStatement =
               generateParameterAssrtionStatement(assertionErrorCondition, message);
         // The check is prepended to the body, so when another weaver inserts its own check before
         // calling this one, this check runs ahead of it.
         ctBehavior.insertBefore(assertionStatement);

      } catch (final CannotCompileException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   protected void validateReturnTypeConstraint(
         final CtMethod ctMethod, final CtClass returnType) {
      final int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ctMethod);

      if (returnType.isPrimitive()) {
         throw new Weaver.NoSuitableAnnotatedReturnTypeException(
               getTargetConstraintAnnotation(),
               ctMethod, returnType, lineNumber);
      }
   }

   /**
    * Doees actual weaving for assertion of return type constraint.
    *
    * @param ctMethod method
    * @param paramType parameter type
    * @param annotation
    */
   protected void doWeaveReturnTypeConstraintAssertion(
         final CtMethod ctMethod,
         final CtClass paramType,
         final Annotation annotation) {
      try {
         final String assertionErrorCondition =
               "$_ == null";
         final String message =
               "return value is null.";
         final String assertionStatement =
               generateReturnValueAssrtionStatement(assertionErrorCondition, message);
         // The check is appended after the body; insertAfter without the asFinally flag runs only
         // on normal returns, not when the method throws.
         ctMethod.insertAfter(assertionStatement);

      } catch (final CannotCompileException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }
}
