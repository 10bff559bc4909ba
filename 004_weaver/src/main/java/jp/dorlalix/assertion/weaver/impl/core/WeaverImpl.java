package jp.dorlalix.assertion.weaver;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.constraint.MaxAssertionWeaver;
import jp.dorlalix.assertion.weaver.constraint.MinAssertionWeaver;
import jp.dorlalix.assertion.weaver.constraint.NotEmptyAssertionWeaver;
import jp.dorlalix.assertion.weaver.constraint.NotNullAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * A class to weave assertion codes for assertion annotations in class file(s).
 */
public class Weaver {

    static final ConstraintAssertionWeaver[] constraintAssertionWeavers = new ConstraintAssertionWeaver[] {
			new NotNullAssertionWeaver(),
			new MinAssertionWeaver(),
			new MaxAssertionWeaver(),
			new NotEmptyAssertionWeaver(),
	};

    private final String[] extraClasspaths;

	/**
	 * @param extraClasspaths to be used as class path the class file(s) to be woven
	 */
	public Weaver(String... extraClasspaths) {
		this.extraClasspaths = extraClasspaths;
	}

	/**
	 * Weaves assertion codes obtained from classFileBytes.
	 *
	 * If INTERNAL_ERROR detected that you should aware of, this method throws JavassistException for investigation.
	 *
	 * @param classFileBytes the class file.
	 * @return the class file bytes with assertion codes woven.
	 * @throws NoWeavingNeededException if couldn't weaves any assertion.
	 * @throws NotClassFileException if next entry is not a class file.
	 */
	public byte[] weave(byte[] classFileBytes) throws NoWeavingNeededException, NotClassFileException {
		ClassPool classPool = JavassistUtils.createClassPool(extraClasspaths);
		CtClass ctClass = WeaverUtil.getCtClass(classPool, classFileBytes);
		return weave(ctClass);
	}

	private byte[] weave(CtClass ctClass) throws NoWeavingNeededException {
		if (WeaverUtil.isAlreadyWoven(ctClass)) {
			throw NoWeavingNeededException.SINGLETON;
		}

		boolean isWoven = false;
		isWoven |= weaveAssertionsForParameters(ctClass);
		isWoven |= weaveAssertionsForReturnValue(ctClass);
		if (isWoven) {
			WeaverUtil.weaveWovenFlag(ctClass);
			return JavassistUtils.toBytecode(ctClass);
		} else {
			throw NoWeavingNeededException.SINGLETON;
		}
	}

	private boolean weaveAssertionsForParameters(CtClass ctClass) {
		boolean isWoven = false;
		for (CtBehavior ctBehavior : JavassistUtils.getUserDeclaredBehaviors(ctClass)) {
			isWoven |= weaveAssertionsForParameters(ctBehavior);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForParameters(CtBehavior ctBehavior) {
		if (JavassistUtils.isAbstract(ctBehavior)) return false;

		ParameterAnnotationsAttribute attr = JavassistUtils.toParameterAnnotationsAttribute(ctBehavior);
		if (attr == null) return false;

		boolean isWoven = false;

		for (int paramIndex = 0; paramIndex < JavassistUtils.getParameterTypes(ctBehavior).length; paramIndex++) {
			isWoven |= weaveAssertionsForAParameter(ctBehavior, paramIndex, attr.getAnnotations()[paramIndex]);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAParameter(CtBehavior nonAbstractCtBehavior, int paramIndex, Annotation[] parameterAnnotations) {
		CtClass paramType = JavassistUtils.getParameterTypes(nonAbstractCtBehavior)[paramIndex];

		boolean isWoven = false;

		for (Annotation parameterAnnotation : parameterAnnotations) {
			isWoven |= weaveAssertionsForAnAnnotationInAParameter(nonAbstractCtBehavior, paramIndex, paramType, parameterAnnotation);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInAParameter(CtBehavior nonAbstractCtBehavior, int paramIndex, CtClass paramType, Annotation parameterAnnotation) {
		ClassPool classPool = nonAbstractCtBehavior.getDeclaringClass().getClassPool();
		if (!WeaverUtil.isAnnotatedByConstraintAnnotation(classPool, parameterAnnotation)) {
			return false;
		}

		ConstraintAssertionWeaver constraintAssertionWeaver = WeaverUtil.getTargetConstraintAssertionWeaver(parameterAnnotation);
		String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(paramIndex);
		constraintAssertionWeaver.weaveParameterConstraintAssertion(nonAbstractCtBehavior, paramType, paramIndex, paramValueIdentifier, parameterAnnotation);

		return true;
	}

	private boolean weaveAssertionsForReturnValue(CtClass ctClass) {
		boolean isWoven = false;
		for (CtMethod ctMethod : JavassistUtils.getUserDeclaredMethods(ctClass)) {
			WeaverUtil.assertProperlyOverridden(ctMethod);
			isWoven |= weaveAssertionsForReturnValue(ctMethod);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForReturnValue(CtMethod ctMethod) {
		if (JavassistUtils.isAbstract(ctMethod)) return false;

		AnnotationsAttribute attr = JavassistUtils.toAnnotationsAttribute(ctMethod);
		if (attr == null) return false;

		CtClass returnType = JavassistUtils.getReturnType(ctMethod);
		boolean isWoven = false;

		for (Annotation annotation : attr.getAnnotations()) {
			isWoven |= weaveAssertionsForAnAnnotationInAReturnValue(ctMethod, annotation, returnType);
		}

		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInAReturnValue(CtMethod nonAbstractCtMethod, Annotation annotation, CtClass returnType) {
		ClassPool classPool = nonAbstractCtMethod.getDeclaringClass().getClassPool();
		if (!WeaverUtil.isAnnotatedByConstraintAnnotation(classPool, annotation)) {
			return false;
		}

		ConstraintAssertionWeaver constraintAssertionWeaver = WeaverUtil.getTargetConstraintAssertionWeaver(annotation);
		if (JavassistUtils.isVoid(returnType)) {
			int lineNumber = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(nonAbstractCtMethod);
			throw new NoSuitableAnnotatedReturnTypeException(constraintAssertionWeaver.getTargetConstraintAnnotation(), nonAbstractCtMethod, returnType, lineNumber);
		}
		constraintAssertionWeaver.weaveReturnTypeConstraintAssertion(nonAbstractCtMethod, returnType, annotation);

		return true;
	}

	/**
	 * Indicates the class file has no need to weave assertion codes.
	 * E.g. to be weaved twice
	 */
	public static class NoWeavingNeededException extends Exception {
		private NoWeavingNeededException() {
		}
		public static final NoWeavingNeededException SINGLETON = new NoWeavingNeededException();
	}

	/**
	 * Indicates the file isn't a class file.
	 */
	public static class NotClassFileException extends Exception {
		public NotClassFileException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Indicates an illegal use of a constraint annotation.
	 */
	public static class IllegalUseOfConstraintAnnotationException extends RuntimeException {
		public IllegalUseOfConstraintAnnotationException(String msg) {
			super(msg);
		}
		public IllegalUseOfConstraintAnnotationException() {
			super();
		}
	}

	/**
	 * Indicates a specification that not allowed is given to override parameter in method overriding.
	 */
	public static class IllegalParameterOverridingException extends IllegalUseOfConstraintAnnotationException {
		public final CtMethod overridingMethod;
		public final CtMethod overriddenMethod;
		public final Annotation annotation;
		public final int parameterIndex;
		public final String overridingParameterName;
		public final String overriddenParameterName;
		public final int overridingMethodLineNumber;
		public final int overriddenMethodLineNumber;

		public IllegalParameterOverridingException(CtMethod overridingMethod, CtMethod overriddenMethod, Annotation annotation, int parameterIndex, String overridingParameterName, String overriddenParameterName, int overridingMethodLineNumber, int overriddenMethodLineNumber) {
			super("Annotations of its ancestor's have to be annotated at " + overridingMethod.getLongName() + ". annotation = " + annotation.getTypeName() + ", ancestor = " + overriddenMethod.getLongName() + ", parameter index = " + parameterIndex + "(zero base)." );
			this.overridingMethod = overridingMethod;
			this.overriddenMethod = overriddenMethod;
			this.annotation = annotation;
			this.parameterIndex = parameterIndex;
			this.overridingParameterName = overridingParameterName;
			this.overriddenParameterName = overriddenParameterName;
			this.overridingMethodLineNumber = overridingMethodLineNumber;
			this.overriddenMethodLineNumber = overriddenMethodLineNumber;
		}
	}

	/**
	 * Indicates a specification that not allowed is given to override return value in method overriding.
	 */
	public static class IllegalReturnValueOverridingException extends IllegalUseOfConstraintAnnotationException {
		public final CtMethod overridingMethod;
		public final CtMethod overriddenMethod;
		public final Annotation annotation;
		public final int overridingMethodLineNumber;
		public final int overriddenMethodLineNumber;

		public IllegalReturnValueOverridingException(CtMethod overridingMethod, CtMethod overriddenMethod, Annotation annotation, int overridingMethodLineNumber, int overriddenMethodLineNumber) {
			super("Annotations of its ancestor's have to be annotated at retrun value of " + overridingMethod.getLongName() + ". annotation = " + annotation.getTypeName() + ", ancestor = " + overriddenMethod.getLongName() + "." );
			this.overridingMethod = overridingMethod;
			this.overriddenMethod = overriddenMethod;
			this.annotation = annotation;
			this.overridingMethodLineNumber = overridingMethodLineNumber;
			this.overriddenMethodLineNumber = overriddenMethodLineNumber;
		}
	}

	/**
	 * Indicates that a inappropriate constraint annotation is applied for the type of a parameter.
	 */
	public static class NoSuitableAnnotatedParameterTypeException extends IllegalUseOfConstraintAnnotationException {
		public final Class<? extends java.lang.annotation.Annotation> annotation;
		public final CtBehavior target;
		public final CtClass parameterType;
		public final int parameterIndex;
		public final String parameterName;
		public final int lineNumber;

		public NoSuitableAnnotatedParameterTypeException(Class<? extends java.lang.annotation.Annotation> annotation, CtBehavior ctBehavior, CtClass parameterType, int parameterIndex, String parameterName, int lineNumber) {
			super(annotation.getName() + " annotation must not be used for a parameter which type is " + parameterType.getName() + ", at parameter index " + parameterIndex + "(zero base) in " + ctBehavior.getLongName() );
			this.annotation = annotation;
			this.target = ctBehavior;
			this.parameterType = parameterType;
			this.parameterIndex = parameterIndex;
			this.parameterName = parameterName;
			this.lineNumber = lineNumber;
		}
	}

	/**
	 * Indicates that a inappropriate constraint annotation is applied for the type of a return value.
	 */
	public static class NoSuitableAnnotatedReturnTypeException extends IllegalUseOfConstraintAnnotationException {
		public final Class<? extends java.lang.annotation.Annotation> annotation;
		public final CtBehavior target;
		public final CtClass returnType;
		public final int lineNumber;
		
		public NoSuitableAnnotatedReturnTypeException(Class<? extends java.lang.annotation.Annotation> annotation, CtMethod ctMethod, CtClass returnType, int lineNumber) {
			super(annotation.getName() + " annotation must not be used for return value which type is " + returnType.getName() + ", at " + ctMethod.getLongName() );
			this.annotation = annotation;
			this.target = ctMethod;
			this.returnType = returnType;
			this.lineNumber = lineNumber;
		}
	}

}
