/*
 * Weaves numeric bound checks into methods whose parameters or return values carry a threshold
 * constraint annotation. Subclasses supply the annotation, the operator that marks a failure and
 * the word used in the runtime message. The validate methods reject types other than primitives,
 * the numeric wrappers, BigInteger, BigDecimal, AtomicInteger and AtomicLong. The weave methods
 * read the annotation's double threshold, check that it fits the target type, build a Java source
 * condition and message, and insert the statement with Javassist: before the body for a parameter,
 * after it for a return value. For reference types they also call a NotNull weaver, ordered so
 * that the null condition is evaluated first.
 */
package jp.dorlalix.assertion.weaver.constraint;

import java.lang.annotation.Annotation;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.DoubleMemberValue;

import jp.dorlalix.assertion.weaver.Weaver;
import jp.dorlalix.assertion.weaver.WeaverUtil;
import jp.dorlalix.commons.javassist.JavassistUtils;

public abstract class AbstractNumberComparingAssertionWeaver
      extends AbstractAssertionWeaver {

   /*****************************************************************************
    * Instance variables.
    *****************************************************************************/

   private NotNullAssertionWeaver notNullAssertionWeaver =
         new NotNullAssertionWeaver();

   /**
    * Operator placed between the value expression and the threshold in the generated source; the
    * resulting expression is the failure condition, so a subclass passing ">" makes values above
    * the threshold fail.
    */
   private final String comparator;

   /**
    * Word inserted into the runtime message as "is <word> than <threshold>", describing how an
    * out-of-bounds value relates to the threshold.
    */
   private final String comparativeWordForNumberOutOfbounds;

   /*****************************************************************************
    * Instance methods.
    *****************************************************************************/
   public AbstractNumberComparingAssertionWeaver(
         final Class<? extends Annotation>
               targetConstraintAnnotation,
         final String comparator,
         final String comparativeWordForNumberOutOfbounds) {
      super(targetConstraintAnnotation);

      this.comparator = comparator;
      this.comparativeWordForNumberOutOfbounds =
            comparativeWordForNumberOutOfbounds;
   }

   /**
    * Returns the presentation string of the constraint annotation.
    * The presentation string is used in error messages.
    *
    * @return the presentation string of the constraint annotation
    */
   protected String getAnnotationPresentationString() {
      // Uses the annotation class's simple name, so a Max annotation appears as "@Max(10.0)" in
      // threshold error messages.
      return this.targetConstraintAnnotation.getSimpleName();
   }

   /**
    * Validates a constraint on a parameter.
    *
    * @param paramIndex zero base
    */
   protected void validateParameterConstraint(
         final CtBehavior ctBehavior,
         final CtClass paramType, final int paramIndex) {
      // The parameter name and source line are resolved only to be reported in the exception
      // below; they play no part in the type check.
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
         final javassist.bytecode.annotation.Annotation annotation) {
      try {
         // Label used in the runtime message, e.g. "parameter 1(zero base)" for the second
         // parameter.
         final String valueName = "parameter " + paramIndex + "(zero base)";
         final String assertionStatement =
               createAssertionStatement(
                     ctBehavior, paramType, paramValueIdentifier, annotation,
                     valueName, true);
         // insertBefore places code at the start of the body, so the null check inserted next ends
         // up ahead of this comparison and is evaluated before the comparison calls an unboxing
         // method such as intValue() on the value.
         ctBehavior.insertBefore(assertionStatement);
         // Primitives cannot hold null, so only reference types get the extra check.
         if (JavassistUtils.isPrimitive(paramType) == false) {
            notNullAssertionWeaver.weaveParameterConstraintAssertion(
                  ctBehavior, paramType, paramIndex, paramValueIdentifier,
                  annotation);
         }

      } catch (final CannotCompileException e) {
         // Wraps Javassist's checked compile failure, e.g. for a generated statement it cannot
         // compile, in an unchecked exception.
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   protected void validateReturnTypeConstraint(
         final CtMethod ctMethod, final CtClass returnType) {
      // The line number is used only in the exception below.
      final int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ctMethod);

      if (isValidType(returnType) == false) {
         throw new Weaver.NoSuitableAnnotatedReturnTypeException(
               getTargetConstraintAnnotation(),
               ctMethod, returnType,
               lineNumber);
      }
   }

   /**
    * Doees actual weaving for assertion of return type constraint.
    *
    * @param ctMethod method to apply
    * @param returnType return type of the method
    * @param annotation the constraint annotation
    */
   protected void doWeaveReturnTypeConstraintAssertion(
         final CtMethod ctMethod,
         final CtClass returnType,
         final javassist.bytecode.annotation.Annotation annotation) {
      try {
         // The null check is inserted first because insertAfter appends code, so later insertions
         // run later; the null condition on the result is therefore evaluated before the
         // comparison unboxes it.
         if (JavassistUtils.isPrimitive(returnType) == false) {
            notNullAssertionWeaver.weaveReturnTypeConstraintAssertion(
                  ctMethod, returnType, annotation);
         }
         final String valueName = "return value";
         // $_ is Javassist's name for the return value inside code passed to insertAfter.
         final String assertionStatement =
               createAssertionStatement(ctMethod, returnType, "$_", annotation,
                     valueName, false);
         ctMethod.insertAfter(assertionStatement);
      } catch (final CannotCompileException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   protected void assertByte(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      // Rejects thresholds outside the byte range at weave time, e.g. @Max(200) on a byte reports
      // that 200.0 is greater than Byte.MAX_VALUE[=127]; at most one of the two checks fires,
      // because the helper always throws.
      if (threshold > Byte.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Byte.MAX_VALUE[=" + Byte.MAX_VALUE + "]");
      }
      if (threshold < Byte.MIN_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "Byte.MIN_VALUE[=" + Byte.MIN_VALUE + "]");
      }
   }

   protected void assertShort(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      if (threshold > Short.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Short.MAX_VALUE[=" + Short.MAX_VALUE + "]");
      }
      if (threshold < Short.MIN_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "Short.MIN_VALUE[=" + Short.MIN_VALUE + "]");
      }
   }

   protected void assertInt(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      if (threshold > Integer.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Integer.MAX_VALUE[=" + Integer.MAX_VALUE + "]");
      }
      if (threshold < Integer.MIN_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "Integer.MIN_VALUE[=" + Integer.MIN_VALUE + "]");
      }
   }

   protected void assertLong(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      if (threshold > Long.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
      }
      if (threshold < Long.MIN_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
      }
   }

   protected void assertFloat(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      if (threshold > Float.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Float.MAX_VALUE[=" + Float.MAX_VALUE + "]");
      }
      // The lower bound is -Float.MAX_VALUE rather than Float.MIN_VALUE, because Float.MIN_VALUE
      // is the smallest positive float, not the most negative one.
      if (threshold < -Float.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "-Float.MAX_VALUE[=" + (-Float.MAX_VALUE) + "]");
      }
   }

   protected void assertBigInteger(
         final CtBehavior ctBehavior, final String valueName, final double threshold) {

      // BigInteger thresholds are limited to the long range, the same bounds as assertLong.
      if (threshold > Long.MAX_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               true,
               "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
      }
      if (threshold < Long.MIN_VALUE) {
         throwExceptionForThresholdOutOfBounds(
               ctBehavior, valueName, threshold,
               false,
               "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
      }
   }

   private void throwExceptionForThresholdOutOfBounds(
         final CtBehavior ctBehavior,
         final String valueName,
         final double threshold,
         final boolean isGreater,
         final String target) {

      throw new Weaver.IllegalUseOfConstraintAnnotationException(
            "Specified value for " + valueName + " is " +
            (isGreater ? "greater" : "less") +  " than " + target + " : @" +
            getAnnotationPresentationString() + "(" + threshold + ") : " +
             ctBehavior.getLongName());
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
    * @throws CannotCompileException
    */
   private String createAssertionStatement(
         final CtBehavior ctBehavior,
         final CtClass type,
         final String valueIdentifier,
         final javassist.bytecode.annotation.Annotation annotation,
         final String valueName,
         final boolean isParam)
         throws CannotCompileException {

      /* Threshold value checking */
      final double threshold =
            ((DoubleMemberValue)DoubleMemberValue.class.cast(
                  annotation.getMemberValue("value"))).getValue();
      // The threshold is the annotation's value member read as a double. NaN and infinities are
      // refused because their string forms "NaN" and "Infinity" would be pasted into the generated
      // source, where they are not numeric literals.
      if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
         throw new Weaver.IllegalUseOfConstraintAnnotationException(
               "" + threshold + " is not supported by @" +
               getAnnotationPresentationString() + " at " +
               ctBehavior.getLongName());
      }

      /* Create assertion error condition */
      final String assertionErrorConditionJavaSource;
      // Each type has a primitive branch that compares the value directly and a wrapper branch
      // that unboxes it with the matching xxxValue() call. The threshold is rendered with Double's
      // toString, e.g. "$1 > 10.0" for a Max on an int.
      if (JavassistUtils.isPrimitiveByte(type)) {
         assertByte(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isByte(type)) {
         assertByte(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".byteValue() " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isPrimitiveShort(type)) {
         assertShort(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isShort(type)) {
         assertShort(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".shortValue() " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isPrimitiveInt(type)) {
         assertInt(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isInteger(type) || JavassistUtils.isAtomicInteger(type)) {
         // AtomicInteger and AtomicLong share the Integer and Long branches because they expose
         // the same intValue() and longValue() methods.
         assertInt(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".intValue() " + this.comparator + " " + threshold;

      } else if (JavassistUtils.isPrimitiveLong(type)) {
         assertLong(ctBehavior, valueName, threshold);
         // From long onward the threshold is written with an explicit (double) cast, e.g. "$1 <
         // (double)-5.0" for a Min on a long.
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isLong(type) || JavassistUtils.isAtomicLong(type)) {
         assertLong(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".longValue() " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isPrimitiveFloat(type)) {
         assertFloat(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isFloat(type)) {
         assertFloat(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".floatValue() " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isPrimitiveDouble(type)) {
         // Double and BigDecimal get no range check, because every finite threshold already lies
         // within double range.
         assertionErrorConditionJavaSource =
               valueIdentifier + " " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isDouble(type)) {
         assertionErrorConditionJavaSource =
               valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isBigInteger(type)) {
         // BigInteger is compared through doubleValue() once its threshold has passed the
         // long-range check.
         assertBigInteger(ctBehavior, valueName, threshold);
         assertionErrorConditionJavaSource =
               valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;

      } else if (JavassistUtils.isBigDecimal(type)) {
         assertionErrorConditionJavaSource =
               valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;

      } else {
         // Thrown for any type that none of the branches above handles.
         throw new IllegalStateException("Unexpected type : " + type.getName());
      }

      // The \"+ and +\" pieces close and reopen a string literal in the generated source, so the
      // actual value is concatenated at run time; e.g. "return value[=\"+$_+\"] is greater than
      // 10.0." reports the returned number.
      final String message =
            valueName +
            "[=\"+" + valueIdentifier + "+\"] is " +
            this.comparativeWordForNumberOutOfbounds + " than " + threshold + ".";
      // The parameter and return-value statements come from the inherited generators; isParam
      // picks which one is used.
      final String assrtionStatement =
            isParam ?
                  generateParameterAssrtionStatement(assertionErrorConditionJavaSource, message) :
                  generateReturnValueAssrtionStatement(assertionErrorConditionJavaSource, message);
      return assrtionStatement;
   }

   /**
    * Checks if the type is the valid for assertion.
    *
    * @param type
    * @return <code>true</code> if the type is the valid for assertion
    */
   public static boolean isValidType(final CtClass type) {
      // Accepts every primitive plus the boxed numeric types, BigInteger, BigDecimal,
      // AtomicInteger and AtomicLong.
      return (JavassistUtils.isPrimitive(type) ||
            JavassistUtils.isByte(type) ||
            JavassistUtils.isShort(type) ||
            JavassistUtils.isInteger(type) ||
            JavassistUtils.isLong(type) ||
            JavassistUtils.isFloat(type) ||
            JavassistUtils.isDouble(type) ||
            JavassistUtils.isBigInteger(type) ||
            JavassistUtils.isBigDecimal(type) ||
            JavassistUtils.isAtomicInteger(type) ||
            JavassistUtils.isAtomicLong(type));
   }
}
