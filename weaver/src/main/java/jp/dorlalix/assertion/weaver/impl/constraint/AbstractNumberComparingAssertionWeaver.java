/*
 * Turns a numeric bound annotation into generated source that checks a parameter or return value
 * against a double threshold. Subclasses supply only the comparison operator and the word used in
 * error messages. Each weave method reads the annotation's value and rejects NaN and infinities.
 * It then checks that the threshold fits the value's declared type, picks a condition for that
 * type, builds a message, and hands both to the inherited weaving methods. Reference-typed values
 * also get a not-null assertion from a held NotNullAssertionWeaver, because their condition calls
 * an unboxing method on them. Threshold problems travel as the inner checked exception and are
 * rethrown as the API's illegal-use exceptions.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import static jp.dorlalix.commons.javassist.JavassistUtils.*;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.DoubleMemberValue;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;

public abstract class AbstractNumberComparingAssertionWeaver extends AbstractAssertionWeaver {

    /**
     * Placeholders are {0} parameter description, {1} method long name, {2} comparative word, {3}
     * threshold and {4} value identifier. The quote-plus pairs around {4} mean that, once the
     * message sits inside a string literal in generated source, the runtime value is concatenated
     * into it.
     */
    private static final String PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN =
            "parameter {0}[=\"+{4}+\"] of {1} is not supposed to be {2} than {3}.";

    /**
     * Used only for non-primitive types, to add a null check for values whose condition calls
     * xxxValue() on them.
     */
    private NotNullAssertionWeaver notNullAssertionWeaver = new NotNullAssertionWeaver();

    /**
     * Java operator placed between value and threshold so that the generated condition is true on
     * violation, e.g. ">" for a maximum.
     */
    private final String comparator;

    /**
     * Fills {2} of the parameter message and the comparative slot of the return-value message,
     * e.g. "greater".
     */
    private final String comparativeWordForNumberOutOfbounds;

    public AbstractNumberComparingAssertionWeaver(
            Class<? extends Annotation> targetConstraintAnnotation,
            String comparator,
            String comparativeWordForNumberOutOfbounds) {
        super(targetConstraintAnnotation);
        this.comparator = comparator;
        this.comparativeWordForNumberOutOfbounds = comparativeWordForNumberOutOfbounds;
    }

    protected String getAnnotationPresentationString() {
        return this.targetConstraintAnnotation.getSimpleName();
    }

    @Override
    protected void weaveParameterConstraintAssertion(
            CtBehavior ctBehavior, int paramIndex, javassist.bytecode.annotation.Annotation annotation, CtClass paramType, String paramValueIdentifier)
                    throws IllegalUseOfParameterConstraintAnnotationException {

        try {
            // Appears only in out-of-range descriptions from the assertXxx checks, e.g. "parameter
            // 2(zero base)".
            final String valueName = "parameter " + paramIndex + "(zero base)";
            // The cast requires the annotation's value member to be stored as a double.
            final double threshold = ((DoubleMemberValue) annotation.getMemberValue("value")).getValue();
            // Double.toString gives NaN, Infinity or -Infinity for these, which are not numeric
            // literals, so the concatenated condition would not be valid source.
            if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
                throw new InvalidAnnotationValueException(
                        "" + threshold + " is not supported by @" + this.getAnnotationPresentationString() + " at " +
                        ctBehavior.getLongName());
            }
            // Also range-checks the threshold against the declared type and may throw
            // InvalidAnnotationValueException before anything is woven.
            final String assertionErrorCondition = createAssertionErrorCondition(ctBehavior, paramType, paramValueIdentifier, valueName, threshold);
            final String message = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex, threshold);
            // On this path the comparison is woven before the prerequisite null check, whereas the
            // return-value path weaves the null check first.
            weaveParameterConstraintAssertion(ctBehavior, assertionErrorCondition, message);
            weavePrerequisiteParameterConstraintAssertionIfNeeded(ctBehavior, paramIndex, annotation, paramType);
        } catch (InvalidAnnotationValueException e) {
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(
                    e.getDescription(), paramIndex, ctBehavior, annotation);
        }
    }

    /**
     * MessageFormat formats the double threshold with the default locale's number format, so 10.0
     * appears as "10" and 1000.0 as "1,000" in an English locale, unlike the return-value message.
     */
    private String createParameterConstraintAssertionErrorMessage(CtBehavior ctBehavior, int paramIndex, double threshold) {
        final String paramInfoStr = createParamInfoStr(ctBehavior, paramIndex);
        return MessageFormat.format(
                PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                paramInfoStr, ctBehavior.getLongName(), this.comparativeWordForNumberOutOfbounds, threshold,
                toParamValueIdentifier(ctBehavior, paramIndex));
    }

    /**
     * Primitives cannot hold null, so only boxed, big-number and atomic types get the extra check;
     * for them a null would otherwise fail inside the xxxValue() call of the condition.
     */
    private void weavePrerequisiteParameterConstraintAssertionIfNeeded(
            CtBehavior ctBehavior, int paramIndex, javassist.bytecode.annotation.Annotation annotation, CtClass paramType)
                    throws IllegalUseOfParameterConstraintAnnotationException {
        if (isPrimitive(paramType)) {
            return;
        }
        this.notNullAssertionWeaver.weaveParameterConstraintAssertion(ctBehavior, paramIndex, annotation);
    }

    @Override
    protected void weaveReturnValueConstraintAssertion(
            CtMethod ctMethod, javassist.bytecode.annotation.Annotation annotation, CtClass returnType)
                    throws IllegalUseOfReturnValueConstraintAnnotationException {

        try {
            // Reference return types get their null check woven before the comparison, for the
            // same reason as on the parameter path.
            if (!isPrimitive(returnType)) {
                this.notNullAssertionWeaver.weaveReturnValueConstraintAssertion(ctMethod, annotation);
            }

            final String valueName = "return value";
            final double threshold = ((DoubleMemberValue) annotation.getMemberValue("value")).getValue();
            if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
                throw new InvalidAnnotationValueException(
                        "" + threshold + " is not supported by @" + this.getAnnotationPresentationString() + " at " +
                        ctMethod.getLongName());
            }
            final String assertionErrorCondition = createAssertionErrorCondition(ctMethod, returnType, RETURN_VALUE_IDENTIFIER, valueName, threshold);
            // Built by plain concatenation, so the threshold shows as Double.toString output; with
            // "greater" and 10.0 the text ends "is greater than 10.0.".
            final String message = 
                    valueName + "[=\"+" + RETURN_VALUE_IDENTIFIER + "+\"] is " + this.comparativeWordForNumberOutOfbounds + " than " + threshold + ".";
            weaveReturnValueConstraintAssertion(ctMethod, assertionErrorCondition, message);
        } catch (InvalidAnnotationValueException e) {
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(
                    e.getDescription(), ctMethod, annotation);
        }
    }

    /**
     * Each assertXxx rejects a threshold outside the target type's range and lets any in-range
     * value through, fractions included. For example, 200.0 on a byte yields a description saying
     * it is greater than Byte.MAX_VALUE[=127], while 1.5 passes.
     */
    protected void assertByte(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Byte.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Byte.MAX_VALUE[=" + Byte.MAX_VALUE + "]");
        }
        if (threshold < Byte.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "Byte.MIN_VALUE[=" + Byte.MIN_VALUE + "]");
        }
    }

    protected void assertShort(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Short.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Short.MAX_VALUE[=" + Short.MAX_VALUE + "]");
        }
        if (threshold < Short.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "Short.MIN_VALUE[=" + Short.MIN_VALUE + "]");
        }
    }

    protected void assertInt(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Integer.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Integer.MAX_VALUE[=" + Integer.MAX_VALUE + "]");
        }
        if (threshold < Integer.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "Integer.MIN_VALUE[=" + Integer.MIN_VALUE + "]");
        }
    }

    /**
     * The long bounds are widened to double for these comparisons, so the check works at double
     * precision.
     */
    protected void assertLong(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Long.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
        }
        if (threshold < Long.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
        }
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, so the lower bound is -Float.MAX_VALUE
     * instead.
     */
    protected void assertFloat(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {

        if (threshold > Float.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Float.MAX_VALUE[=" + Float.MAX_VALUE + "]");
        }
        if (threshold < -Float.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "-Float.MAX_VALUE[=-" + Float.MAX_VALUE + "]");
        }
    }

    /**
     * BigInteger thresholds are held to the long range even though the generated condition
     * compares doubleValue().
     */
    protected void assertBigInteger(CtBehavior ctBehavior, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Long.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, true, "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
        }
        if (threshold < Long.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(ctBehavior, valueName, threshold, false, "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
        }
    }

    /**
     * Always throws; isGreater only picks "greater" or "less", and target names the bound together
     * with its value.
     */
    private void throwExceptionForThresholdOutOfBounds(
            final CtBehavior ctBehavior, final String valueName, double threshold, boolean isGreater, String target)
                    throws InvalidAnnotationValueException {
        throw new InvalidAnnotationValueException(
                "Specified value for " + valueName + " is " + (isGreater ? "greater" : "less") + " than " + target + " : @" +
                this.getAnnotationPresentationString() + "(" + threshold + ") : " + ctBehavior.getLongName());
    }

    // Builds the source expression that is true when the value violates the constraint.
    private String createAssertionErrorCondition(
            CtBehavior ctBehavior, CtClass type, String valueIdentifier, String valueName, double threshold) throws InvalidAnnotationValueException {
        // Primitives compare directly, wrappers and atomics unbox first, and BigInteger and
        // BigDecimal go through doubleValue(). For long, float and double the literal gets a
        // (double) prefix. For example, Max with 5.0 on a long x yields "x > (double)5.0", and on
        // an Integer x yields "x.intValue() > 5.0". Double and BigDecimal skip range checks
        // because any finite double fits them.
        final String assertionErrorCondition;
        if (isPrimitiveByte(type)) {
            assertByte(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " " + threshold;
        } else if (isByte(type)) {
            assertByte(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".byteValue() " + this.comparator + " " + threshold;
        } else if (isPrimitiveShort(type)) {
            assertShort(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " " + threshold;
        } else if (isShort(type)) {
            assertShort(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".shortValue() " + this.comparator + " " + threshold;
        } else if (isPrimitiveInt(type)) {
            assertInt(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " " + threshold;
        } else if (isInteger(type) || isAtomicInteger(type)) {
            assertInt(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".intValue() " + this.comparator + " " + threshold;
        } else if (isPrimitiveLong(type)) {
            assertLong(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " (double)" + threshold;
        } else if (isLong(type) || isAtomicLong(type)) {
            assertLong(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".longValue() " + this.comparator + " (double)" + threshold;
        } else if (isPrimitiveFloat(type)) {
            assertFloat(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " (double)" + threshold;
        } else if (isFloat(type)) {
            assertFloat(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".floatValue() " + this.comparator + " (double)" + threshold;
        } else if (isPrimitiveDouble(type)) {
            assertionErrorCondition = valueIdentifier + " " + this.comparator + " (double)" + threshold;
        } else if (isDouble(type)) {
            assertionErrorCondition = valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;
        } else if (isBigInteger(type)) {
            assertBigInteger(ctBehavior, valueName, threshold);
            assertionErrorCondition = valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;
        } else if (isBigDecimal(type)) {
            assertionErrorCondition = valueIdentifier + ".doubleValue() " + this.comparator + " (double)" + threshold;
        } else {
            // Reached only for types none of the branches match; isSupportedType accepts the same
            // wrapper, atomic and big-number types.
            throw new IllegalStateException(
                    "Unexpected type : " + type.getName());
        }
        return assertionErrorCondition;
    }

    @Override
    public boolean isSupportedType(CtClass parameterOrReturnValueType) {
        // The reference types listed here mirror the branches of createAssertionErrorCondition;
        // primitives are left to isPrimitiveNumber.
        return isPrimitiveNumber(parameterOrReturnValueType) || isByte(parameterOrReturnValueType) ||
                isShort(parameterOrReturnValueType) || isInteger(parameterOrReturnValueType) ||
                isLong(parameterOrReturnValueType) || isFloat(parameterOrReturnValueType) ||
                isDouble(parameterOrReturnValueType) || isBigInteger(parameterOrReturnValueType) ||
                isBigDecimal(parameterOrReturnValueType) || isAtomicInteger(parameterOrReturnValueType) ||
                isAtomicLong(parameterOrReturnValueType);
    }

    /**
     * Thrown from inside condition building and caught in the two weave methods, where the
     * description is wrapped into the API's illegal-use exceptions. As a non-static inner class,
     * each instance is tied to a weaver instance.
     */
    class InvalidAnnotationValueException extends Exception {
        private final String description;
        public InvalidAnnotationValueException(String description) {
            super(description);
            this.description = description;
        }
        public String getDescription() {
            return description;
        }
    }

}
