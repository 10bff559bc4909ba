/*
 * Weaves emptiness checks for CharSequence, array and Collection parameters and return values.
 * Types are validated first, and the inserted condition tests length(), the array length field or
 * size(), depending on the type. Every accepted type is a reference, so each check is paired with
 * a NotNull check. That check is inserted so that it runs before the emptiness test dereferences
 * the value.
 */
package jp.dorlalix.assertion.weaver.constraint;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.Weaver;
import jp.dorlalix.assertion.weaver.WeaverUtil;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link NotEmpty} weaver.
 */
public class NotEmptyAssertionWeaver extends AbstractAssertionWeaver {

   /*****************************************************************************
    * Instance variables.
    *****************************************************************************/

   private NotNullAssertionWeaver notNullAssertionWeaver =
         new NotNullAssertionWeaver();

   /*****************************************************************************
    * Instance methods.
    *****************************************************************************/

   /**
    * Constructor.
    */
   public NotEmptyAssertionWeaver() {
      super(NotEmpty.class);
   }

   /**
    * Validates a constraint on a parameter.
    *
    * @param paramIndex zero base
    */
   protected void validateParameterConstraint(
         final CtBehavior ctBehavior,
         final CtClass paramType, final int paramIndex) {
      // The name and line number feed only the exception; the type check itself is isValidType.
      final String parameterName =
            WeaverUtil.getParameterNamesEvenIfNoAvailableParameterNameInfo(ctBehavior)[paramIndex];
      final int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ctBehavior);

      if (isValidType(paramType) == false) {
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
         final String valueName = "parameter " + paramIndex + "(zero base)";
         final String assertionStatement =
               createAssertionStatement(
                     ctBehavior, paramType, paramValueIdentifier, annotation,
                     valueName, true);
         // insertBefore prepends code, so the null check inserted next runs ahead of the emptiness
         // test. Unlike the numeric weaver, this one adds it unconditionally, since no accepted
         // type is primitive.
         ctBehavior.insertBefore(assertionStatement);
         notNullAssertionWeaver.weaveParameterConstraintAssertion(
               ctBehavior, paramType, paramIndex, paramValueIdentifier,
               annotation);

      } catch (final CannotCompileException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   protected void validateReturnTypeConstraint(
         final CtMethod ctMethod, final CtClass returnType) {
      final int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ctMethod);

      if (isValidType(returnType) == false) {
         throw new Weaver.NoSuitableAnnotatedReturnTypeException(
               getTargetConstraintAnnotation(),
               ctMethod, returnType, lineNumber);
      }
   }

   /**
    * Doees actual weaving for assertion of return type constraint.
    *
    * @param ctMethod method
    * @param returnType type
    * @param annotation
    */
   protected void doWeaveReturnTypeConstraintAssertion(
         final CtMethod ctMethod,
         final CtClass returnType,
         final Annotation annotation) {
      try {
         // The null check is inserted first; because insertAfter appends code, it is evaluated on
         // $_ before the emptiness condition calls length() or size() on it.
         notNullAssertionWeaver.weaveReturnTypeConstraintAssertion(
               ctMethod, returnType, annotation);
         final String valueName = "return value";
         final String assertionStatement =
               createAssertionStatement(ctMethod, returnType, "$_", annotation,
                     valueName, false);
         ctMethod.insertAfter(assertionStatement);

      } catch (final CannotCompileException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   /**
    * Creates the assertion statement that goes into inserted code.
    *
    * @param ctBehavior
    * @param type
    * @param valueIdentifier The value being asserted, be parameter or return value
    * @param valueName the value name in assertion error message
    * @param isParam <code>true</code> when valueIdentifier is parameter
    * @return the assertion statement
    */
   private @NotEmpty String createAssertionStatement(
         final @NotNull CtBehavior ctBehavior,
         final @NotNull CtClass type,
         final @NotEmpty String valueIdentifier,
         final @NotNull Annotation annotation,
         final @NotEmpty String valueName,
         final boolean isParam) {

      final String assertionErrorCondition;
      // CharSequence is tested before arrays and collections; e.g. an empty String makes
      // "$1.length() <= 0" true, which is the failure condition.
      if (JavassistUtils.isAssignableToCharSequence(type)) {
         assertionErrorCondition =
               valueIdentifier + ".length() <= " + 0;

      } else if (type.isArray()) {
         // Arrays of any component type, primitive or not, use the length field rather than a
         // method.
         assertionErrorCondition =
               valueIdentifier + ".length <= " + 0;

      } else if (JavassistUtils.isAssignableToCollection(type)) {
         // Collections use size(); because lengths and sizes are never negative, the "<= 0" test
         // is true only for the empty case.
         assertionErrorCondition =
               valueIdentifier + ".size() <= " + 0;

      } else {
         throw new IllegalStateException("Unexpected type : " + type.getName());
      }

      // Unlike the numeric weaver, the message does not include the value, e.g. "parameter 0(zero
      // base) is empty.".
      final String message =
            valueName + " is empty.";
      final String assrtionStatement =
            isParam ?
                  generateParameterAssrtionStatement(assertionErrorCondition, message) :
                  generateReturnValueAssrtionStatement(assertionErrorCondition, message);
      return assrtionStatement;
   }

   /**
    *
    * @param paramType
    * @return <code>true</code> if the type is the valid for assertion
    */
   private boolean isValidType(
         final @NotNull CtClass paramType) {
      // Must accept exactly the types that createAssertionStatement handles; any other type that
      // passed here would reach its IllegalStateException.
      return (JavassistUtils.isAssignableToCharSequence(paramType) ||
            paramType.isArray() ||
            JavassistUtils.isAssignableToCollection(paramType));
   }
}
