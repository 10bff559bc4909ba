package jp.dorlalix.assertion.weaver.api.exception;

import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;

/**
 * The {@link ConstraintAnnotation} for return value is not inherited
 * EXCEPTION
 */
public abstract class IllegalReturnValueConstraintAnnotationOverridingException
        extends IllegalUseOfConstraintAnnotationException {

    /**
     * Method that declared on ancestor type.<br>
     * The method that has {@link ConstraintAnnotation} for return value
     * 
     * @return Method that declared on ancestor type
     */
    public abstract MethodInfo getAncestorMethod();

    /**
     * {@link ConstraintAnnotation} that could not overridden on target method
     * 
     * @return {@link ConstraintAnnotation} that could not overridden
     */
    public abstract AnnotationInfo getAncestorAnnotation();

    /**
     * Method that declared on target type without {@link ConstraintAnnotation}
     * 
     * @return Method that declared on target type without
     *         {@link ConstraintAnnotation}
     */
    public abstract MethodInfo getTargetMethod();

}
