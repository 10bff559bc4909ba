package jp.dorlalix.assertion.weaver;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * A interface to weave parameter/return value's constraint assertion.
 */
public interface ConstraintAssertionWeaver {

	/**
	 * @return The assertion annotation type of this weaver as Class object.
	 */
	public Class<? extends Annotation> getTargetConstraintAnnotation();

	/**
	 * Weaves assertion code for target constraint annotation and the return value of method.
	 *
	 * @param nonAbstractCtMethod the method to be woven.
	 * @param returnType the type of the return value.
	 * @param annotation the annotation to be used to generated assertion code.
	 */
	public void weaveReturnTypeConstraintAssertion(CtMethod nonAbstractCtMethod, CtClass returnType, javassist.bytecode.annotation.Annotation annotation);

	/**
	 * Weaves assertion code for target constraint annotation and the parameter of behavior (constructor or method).
	 *
	 * @param nonAbstractCtBehavior the behavior to be woven
	 * @param paramType the type of the declaration of parameter
	 * @param paramIndex the index in signature of the parameter.(zero base)
	 * @param paramValueIdentifier the identifier in assertion codes injected. like "$1".
	 * @param annotation the annotation to be used to generated assertion code.
	 */
	public void weaveParameterConstraintAssertion(CtBehavior nonAbstractCtBehavior, CtClass paramType, int paramIndex, String paramValueIdentifier, javassist.bytecode.annotation.Annotation annotation);

}
