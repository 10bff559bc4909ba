/*
 * Weaves assertions that a CharSequence, array or Collection parameter or return value is not
 * empty. Each weave method builds a length- or size-based condition from the declared type and a
 * message from MessageFormat, then delegates both to the inherited weaving methods. A held
 * NotNullAssertionWeaver adds a null check alongside, since the condition dereferences the value.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import static jp.dorlalix.commons.javassist.JavassistUtils.*;

import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;

public class NotEmptyAssertionWeaver extends AbstractAssertionWeaver {

    /**
     * {0} is the parameter description from createParamInfoStr and {1} the method's long name;
     * unlike the number messages, the runtime value is not embedded.
     */
    private static final String PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN = "a parameter {0} of {1} must not be empty.";

    private static final String RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN = "{0} is not supposed to return empty value.";

    /**
     * Supplies the null check each non-empty assertion relies on, and receives the NotEmpty
     * annotation itself.
     */
    private final NotNullAssertionWeaver notNullAssertionWeaver = new NotNullAssertionWeaver();

    public NotEmptyAssertionWeaver() {
        super(NotEmpty.class);
    }

    @Override
    protected boolean isSupportedType(@NotNull CtClass ctClass) {
        // The same three tests, in the same order, pick the branch in
        // createAssertionErrorCondition, so each type accepted here has a condition there.
        return isAssignableToCharSequence(ctClass) || ctClass.isArray() || isAssignableToCollection(ctClass); 
    }

    @Override
    protected void weaveParameterConstraintAssertion(
            CtBehavior ctBehavior, int paramIndex, Annotation annotation, CtClass paramType, String paramValueIdentifier)
                    throws IllegalUseOfParameterConstraintAnnotationException {
        final String assertionErrorCondition = createAssertionErrorCondition(paramType, paramValueIdentifier);
        final String assertionErrorMessage = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex);
        weaveParameterConstraintAssertion(ctBehavior, assertionErrorCondition, assertionErrorMessage);
        // On the parameter path the null check is woven after the emptiness check; the return path
        // weaves it first.
        weavePrerequisiteParameterConstraintAssertion(ctBehavior, paramIndex, annotation);
    }

    @Override
    protected void weaveReturnValueConstraintAssertion(
            CtMethod ctMethod, Annotation annotation, CtClass returnType)
                    throws IllegalUseOfReturnValueConstraintAnnotationException {
        weavePrerequisiteReturnValueConstraintAssertion(ctMethod, annotation);
        final String assertionErrorCondition = createAssertionErrorCondition(returnType, RETURN_VALUE_IDENTIFIER);
        final String assertionErrorMessage = createReturnValueConstraintAssertionErrorMessage(ctMethod);
        weaveReturnValueConstraintAssertion(ctMethod, assertionErrorCondition, assertionErrorMessage);
    }

    private String createAssertionErrorCondition(CtClass paramType, String paramValueIdentifier) {
        final String assertionErrorCondition;
        // CharSequence is tested first, so a type that also counts as a Collection gets length().
        // Arrays use the length field rather than a method. Lengths and sizes are never negative,
        // so <= 0 means exactly empty.
        if (isAssignableToCharSequence(paramType)) {
            assertionErrorCondition = paramValueIdentifier + ".length() <= 0";
        } else if (paramType.isArray()) {
            assertionErrorCondition = paramValueIdentifier + ".length <= 0";
        } else if (isAssignableToCollection(paramType)) {
            assertionErrorCondition = paramValueIdentifier + ".size() <= 0";
        } else {
            // Reached only for types none of the three tests match, and isSupportedType uses those
            // same tests.
            throw new IllegalStateException(
                    "Unexpected type : " + paramType.getName());
        }
        return assertionErrorCondition;
    }

    private void weavePrerequisiteParameterConstraintAssertion(CtBehavior ctBehavior, int paramIndex, Annotation annotation)
            throws IllegalUseOfParameterConstraintAnnotationException {
        this.notNullAssertionWeaver.weaveParameterConstraintAssertion(ctBehavior, paramIndex, annotation);
    }

    private void weavePrerequisiteReturnValueConstraintAssertion(CtMethod ctMethod, Annotation annotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException {
        this.notNullAssertionWeaver.weaveReturnValueConstraintAssertion(ctMethod, annotation);
    }

    /**
     * For parameter description P on a method whose long name is pkg.Foo.bar(java.lang.String),
     * this yields "a parameter P of pkg.Foo.bar(java.lang.String) must not be empty.".
     */
    private String createParameterConstraintAssertionErrorMessage(CtBehavior ctBehavior, int paramIndex) {
        final String paramInfoStr = createParamInfoStr(ctBehavior, paramIndex);
        return MessageFormat.format(
                PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                paramInfoStr, ctBehavior.getLongName());
    }

    /**
     * The method's long name alone identifies the site, since a method has a single return value.
     */
    private String createReturnValueConstraintAssertionErrorMessage(CtMethod ctMethod) {
        return MessageFormat.format(
                RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                ctMethod.getLongName());
    }
}
