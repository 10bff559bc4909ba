/*
 * Weaves assertions that a non-primitive parameter or return value is not null. It pairs a
 * condition of the form identifier == null with a message naming the parameter or method, and
 * passes both to the inherited weaving methods. The number and non-empty weavers hold an instance
 * of this class and call it to add their prerequisite null checks.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;

public class NotNullAssertionWeaver extends AbstractAssertionWeaver {

    /**
     * {0} is the parameter description from createParamInfoStr and {1} the method's long name.
     */
    private static final String PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN = "null must not be used as a parameter {0} of {1}.";

    private static final String RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN = "{0} is not supposed to return null.";

    public NotNullAssertionWeaver() {
        super(NotNull.class);
    }

    @Override
    protected boolean isSupportedType(CtClass parameterOrReturnValueType) {
        // Any reference type, arrays included, is accepted; primitives are rejected because they
        // cannot hold null.
        return !parameterOrReturnValueType.isPrimitive();
    }

    @Override
    protected void weaveParameterConstraintAssertion(
            CtBehavior ctBehavior, int paramIndex, Annotation annotation, CtClass paramType, String paramValueIdentifier)
                    throws IllegalUseOfParameterConstraintAnnotationException {
        // The declared type plays no part, since == null applies to every reference type.
        final String assertionErrorCondition = createAssertionErrorCondition(paramValueIdentifier);
        final String assertionErrorMessage = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex);
        weaveParameterConstraintAssertion(ctBehavior, assertionErrorCondition, assertionErrorMessage);
    }

    @Override
    protected void weaveReturnValueConstraintAssertion(
            CtMethod ctMethod, Annotation annotation, CtClass returnType)
                    throws IllegalUseOfReturnValueConstraintAnnotationException {
        // RETURN_VALUE_IDENTIFIER stands for the returned value in the generated source, the same
        // way the number and non-empty weavers use it.
        final String assertionErrorCondition = createAssertionErrorCondition(RETURN_VALUE_IDENTIFIER);
        final String assertionErrorMessage = createReturnValueConstraintAssertionErrorMessage(ctMethod);
        weaveReturnValueConstraintAssertion(ctMethod, assertionErrorCondition, assertionErrorMessage);
    }

    private String createParameterConstraintAssertionErrorMessage(CtBehavior ctBehavior, int paramIndex) {
        final String paramInfoStr = createParamInfoStr(ctBehavior, paramIndex);
        return MessageFormat.format(
                PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                paramInfoStr, ctBehavior.getLongName());
    }

    private String createReturnValueConstraintAssertionErrorMessage(CtMethod ctMethod) {
        return MessageFormat.format(
                RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                ctMethod.getLongName());
    }

    /**
     * For an identifier x the condition is "x == null", which is true exactly when the assertion
     * should fail.
     */
    private String createAssertionErrorCondition(String paramValueIdentifier) {
        return paramValueIdentifier + " == null";
    }

}
