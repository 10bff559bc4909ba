/*
 * Template for weavers that turn one constraint annotation type into runtime checks injected with
 * Javassist. The two public final entry points each skip annotations that WeaverUtils does not
 * treat as constraint annotations, returning false. They throw an illegal-use exception when the
 * subclass's isSupportedType refuses the parameter or return type. Otherwise they hand the type,
 * plus an identifier for parameters, to an abstract hook and return true. Subclasses implement the
 * hooks by building a condition and message and passing them to the protected weave helpers, which
 * wrap them into an if-throw statement and insert it through WeaverUtils.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import java.lang.annotation.Annotation;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.core.ConstraintAnnotationAssertionWeaver;
import jp.dorlalix.assertion.weaver.impl.core.WeaverUtils;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * Abstract {@link ConstraintAnnotationAssertionWeaver} provide template method
 * and utility method
 * 
 */
public abstract class AbstractAssertionWeaver implements ConstraintAnnotationAssertionWeaver {

    /**
     * Javassist's name for the return value in code inserted after a method body, so subclass
     * conditions can refer to the result.
     */
    public static final String RETURN_VALUE_IDENTIFIER = "$_";

    protected final Class<? extends Annotation> targetConstraintAnnotation;

    public AbstractAssertionWeaver(Class<? extends Annotation> targetConstraintAnnotation) {
        this.targetConstraintAnnotation = targetConstraintAnnotation;
    }

    public final Class<? extends Annotation> getTargetConstraintAnnotation() {
        return targetConstraintAnnotation;
    }

    /**
     * Returns false when nothing was woven and true once the hook has run; an unsupported
     * parameter type throws before any code is inserted.
     */
    public final boolean weaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex,
            final javassist.bytecode.annotation.Annotation annotation)
            throws IllegalUseOfParameterConstraintAnnotationException {

        final ClassPool classPool = JavassistUtils.getClassPool(ctBehavior);

        if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, annotation)) {
            return false;
        }

        final CtClass paramType = JavassistUtils.getParameterType(ctBehavior, paramIndex);

        if (!isSupportedType(paramType)) {
            final String description = WeaverUtils.createSimpleDescription(ctBehavior, paramType, annotation);
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(description, paramIndex, ctBehavior,
                    annotation);
        }

        // Source-level identifier for this argument, handed to the hook so its condition can read
        // the argument's value.
        final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(ctBehavior, paramIndex);

        weaveParameterConstraintAssertion(ctBehavior, paramIndex, annotation, paramType, paramValueIdentifier);

        return true;
    }

    protected abstract void weaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex,
            final javassist.bytecode.annotation.Annotation annotation, final CtClass paramType,
            final String paramValueIdentifier) throws IllegalUseOfParameterConstraintAnnotationException;

    /**
     * Same flow as the parameter variant, but keyed on the method's return type and with no
     * identifier, since the hook can use RETURN_VALUE_IDENTIFIER.
     */
    public final boolean weaveReturnValueConstraintAssertion(final CtMethod ctMethod,
            final javassist.bytecode.annotation.Annotation annotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException {

        final ClassPool classPool = JavassistUtils.getClassPool(ctMethod);

        if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, annotation)) {
            return false;
        }

        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);

        if (!isSupportedType(returnType)) {
            final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
        }

        weaveReturnValueConstraintAssertion(ctMethod, annotation, returnType);

        return true;
    }

    protected abstract void weaveReturnValueConstraintAssertion(CtMethod ctMethod,
            final javassist.bytecode.annotation.Annotation annotation, final CtClass returnType)
            throws IllegalUseOfReturnValueConstraintAnnotationException;

    /**
     * Decides the outcome of both entry points: false here turns an annotated parameter or return
     * value into an illegal-use exception.
     */
    protected abstract boolean isSupportedType(final CtClass type);

    /**
     * Parameter violations raise IllegalArgumentException while return value violations below
     * raise IllegalStateException; simple names suffice because both are in java.lang.
     */
    protected final String generateParameterAssrtionStatement(final String assertionErrorCondition,
            final String message) {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalArgumentException.class
                .getSimpleName());
    }

    protected final String generateReturnValueAssrtionStatement(final String assertionErrorCondition,
            final String message) {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalStateException.class.getSimpleName());
    }

    private String generateAssrtionStatement(final String assertionErrorCondition, final String message,
            final String exceptionName) {
        // For condition "x == null" and message "x is null" this yields if (x == null) throw new
        // IllegalArgumentException("x is null"); the message goes between quotes unchanged, so any
        // quote inside it must already be escaped.
        return "if (" + assertionErrorCondition + ") throw new " + exceptionName + "(\"" + message + "\");";
    }

    /**
     * Builds and inserts the statement in one step; the condition is inserted as source text, so
     * it has to compile in that behavior's context.
     */
    protected final void weaveParameterConstraintAssertion(final CtBehavior ctBehavior,
            final String assertionErrorCondition, final String message) {
        final String assertionStatement = generateParameterAssrtionStatement(assertionErrorCondition, message);
        WeaverUtils.insertParameterAssertion(ctBehavior, assertionStatement);
    }

    protected final void weaveReturnValueConstraintAssertion(final CtMethod ctMethod,
            final String assertionErrorCondition, final String message) {
        final String assertionStatement = generateReturnValueAssrtionStatement(assertionErrorCondition, message);
        WeaverUtils.insertReturnValueAssertion(ctMethod, assertionStatement);
    }

    // The quotes are escaped because the result is embedded in a string literal of generated source
    protected final String createParamInfoStr(final CtBehavior ctBehavior, final int paramIndex) {
        String paramInfoStr;
        try {
            // For a parameter named count at index 2 this gives \"count\"(index=2); without
            // parameter name info it falls back to just 2.
            paramInfoStr = "\\\"" + JavassistUtils.getParameterName(ctBehavior, paramIndex) + "\\\"(index="
                    + paramIndex + ")";
        } catch (JavassistUtils.NoAvailableParameterNameInfoException e) {
            paramInfoStr = "" + paramIndex;
        }
        return paramInfoStr;
    }

}
