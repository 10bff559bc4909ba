/*
 * Turns one class file's bytes into a Javassist class, weaves constraint checks into it and
 * returns the rewritten bytes, or throws NoWeavingNeededException when nothing was added.
 * Parameter checks are woven first for every user-declared behavior, then return-value checks for
 * every user-declared method. Each level ORs the results of the level below, so the class counts
 * as woven if any single annotation produced code. Each annotation is first tested as a constraint
 * annotation and then handed to the ConstraintAnnotationAssertionWeaver chosen for it, and a woven
 * flag is added before the class is turned back into bytes.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.constraint.MaxAssertionWeaver;
import jp.dorlalix.assertion.weaver.impl.constraint.MinAssertionWeaver;
import jp.dorlalix.assertion.weaver.impl.constraint.NotEmptyAssertionWeaver;
import jp.dorlalix.assertion.weaver.impl.constraint.NotNullAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * A class to weave assertion codes for assertion annotations in class file(s).
 */
public class WeaverImpl implements Weaver {

    /**
     * Static, so every WeaverImpl shares this one set of four weaver objects.
     */
    static final ConstraintAnnotationAssertionWeaver[] constraintAssertionWeavers = new ConstraintAnnotationAssertionWeaver[] {
			new NotNullAssertionWeaver(),
			new MinAssertionWeaver(),
			new MaxAssertionWeaver(),
			new NotEmptyAssertionWeaver(),
	};

    /**
     * Used to build a fresh ClassPool on each call to weave, so no pool state carries over from
     * one class file to the next.
     */
    private final String[] extraClasspaths;

	/**
	 * @param extraClasspaths to be used as class path the class file(s) to be woven
	 */
	public WeaverImpl(String... extraClasspaths) {
		this.extraClasspaths = extraClasspaths;
	}

	/**
	 * Weaves assertion codes obtained from classFileBytes.
	 *
	 * If INTERNAL_ERROR detected that you should aware of, this method throws an unchecked exception for investigation.
	 *
	 * @param classFileBytes the class file.
	 * @return the class file bytes with assertion codes woven.
	 * @throws NoWeavingNeededException if couldn't weaves any assertion.
	 * @throws NotClassFileException if next entry is not a class file.
	 * @throws IllegalUseOfConstraintAnnotationException if a constraint annotation is used where it does not fit.
	 */
	public byte[] weave(byte[] classFileBytes) throws NoWeavingNeededException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
		ClassPool classPool = JavassistUtils.createClassPool(extraClasspaths);
		// weave(CtClass) cannot throw NotClassFileException, so that exception can only come from
		// these first two steps.
		CtClass ctClass = WeaverUtils.getCtClass(classPool, classFileBytes);
		return weave(ctClass);
	}

	private byte[] weave(CtClass ctClass) throws NoWeavingNeededException, IllegalUseOfConstraintAnnotationException {
		// Checked before anything is woven, so a class that is processed a second time does not
		// get a second copy of the checks.
		if (WeaverUtils.isAlreadyWoven(ctClass)) {
			throw new NoWeavingNeededException();
		}

		boolean isWoven = false;
		// Uses |= rather than ||, so the return-value pass always runs, even when parameter checks
		// were already woven.
		isWoven |= weaveAssertionsForParameters(ctClass);
		isWoven |= weaveAssertionsForReturnValue(ctClass);
		if (isWoven) {
			// The flag is written only when code was added; unannotated classes end in
			// NoWeavingNeededException, and the callers then keep the original bytes.
			WeaverUtils.weaveWovenFlag(ctClass);
			return JavassistUtils.toBytecode(ctClass);
		} else {
			throw new NoWeavingNeededException();
		}
	}

	private boolean weaveAssertionsForParameters(CtClass ctClass) throws IllegalUseOfParameterConstraintAnnotationException {
		boolean isWoven = false;
		for (CtBehavior ctBehavior : JavassistUtils.getUserDeclaredBehaviors(ctClass)) {
			isWoven |= weaveAssertionsForParameters(ctBehavior);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForParameters(CtBehavior ctBehavior) throws IllegalUseOfParameterConstraintAnnotationException {
		// An abstract behavior has no body to inject checks into.
		if (JavassistUtils.isAbstract(ctBehavior)) return false;

		ParameterAnnotationsAttribute attr = JavassistUtils.toParameterAnnotationsAttribute(ctBehavior);
		// A null attribute means no parameter of this behavior carries an annotation.
		if (attr == null) return false;

		boolean isWoven = false;

		// The count leaves out context parameters, and each index goes directly into the
		// attribute's per-parameter arrays, so index 0 means the first parameter counted here.
		for (int paramIndex = 0; paramIndex < JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior).length; paramIndex++) {
			isWoven |= weaveAssertionsForAParameter(ctBehavior, paramIndex, attr.getAnnotations()[paramIndex]);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAParameter(CtBehavior nonAbstractCtBehavior, int paramIndex, Annotation[] parameterAnnotations) throws IllegalUseOfParameterConstraintAnnotationException {
		boolean isWoven = false;

		for (Annotation parameterAnnotation : parameterAnnotations) {
			isWoven |= weaveAssertionsForAnAnnotationInAParameter(nonAbstractCtBehavior, paramIndex, parameterAnnotation);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInAParameter(CtBehavior nonAbstractCtBehavior, int paramIndex, Annotation parameterAnnotation) throws IllegalUseOfParameterConstraintAnnotationException {
		ClassPool classPool = nonAbstractCtBehavior.getDeclaringClass().getClassPool();
		// Other annotations on the parameter are ignored, so they never make the class count as
		// woven.
		if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, parameterAnnotation)) {
			return false;
		}

		ConstraintAnnotationAssertionWeaver constraintAssertionWeaver = WeaverUtils.getTargetConstraintAssertionWeaver(parameterAnnotation);
		// The chosen weaver reports whether it injected code, and it signals a misplaced
		// constraint by throwing IllegalUseOfParameterConstraintAnnotationException.
		return constraintAssertionWeaver.weaveParameterConstraintAssertion(nonAbstractCtBehavior, paramIndex, parameterAnnotation);
	}

	private boolean weaveAssertionsForReturnValue(CtClass ctClass) throws IllegalUseOfConstraintAnnotationException {
		boolean isWoven = false;
		for (CtMethod ctMethod : JavassistUtils.getUserDeclaredMethods(ctClass)) {
			// Runs for every user-declared method, including abstract ones, before the abstract
			// check. Its exception is why this method declares the wider
			// IllegalUseOfConstraintAnnotationException.
			WeaverUtils.assertProperlyOverridden(ctMethod);
			isWoven |= weaveAssertionsForReturnValue(ctMethod);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForReturnValue(CtMethod ctMethod) throws IllegalUseOfReturnValueConstraintAnnotationException {
		if (JavassistUtils.isAbstract(ctMethod)) return false;

		AnnotationsAttribute attr = JavassistUtils.toAnnotationsAttribute(ctMethod);
		// A null attribute means the method has no annotations, so there is nothing to check on
		// its return value.
		if (attr == null) return false;

		boolean isWoven = false;

		// Constraint annotations on the method itself are treated as constraints on its return
		// value.
		for (Annotation annotation : attr.getAnnotations()) {
			isWoven |= weaveAssertionsForAnAnnotationInAReturnValue(ctMethod, annotation);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInAReturnValue(CtMethod nonAbstractCtMethod, Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
		ClassPool classPool = nonAbstractCtMethod.getDeclaringClass().getClassPool();
		if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, annotation)) {
			return false;
		}

		ConstraintAnnotationAssertionWeaver constraintAssertionWeaver = WeaverUtils.getTargetConstraintAssertionWeaver(annotation);
		// Returns true only when the selected weaver injected code for this annotation.
		return constraintAssertionWeaver.weaveReturnValueConstraintAssertion(nonAbstractCtMethod, annotation);
	}

}
