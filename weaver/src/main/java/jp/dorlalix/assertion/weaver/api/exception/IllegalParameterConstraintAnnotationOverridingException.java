package jp.dorlalix.assertion.weaver.api.exception;

import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;

/**
 * The {@link ConstraintAnnotation} for method parameters is not inherited
 * EXCEPTION
 */
public abstract class IllegalParameterConstraintAnnotationOverridingException
        extends
            IllegalUseOfConstraintAnnotationException {

    /**
     * Method that declared on ancestor type.<br>
     * This method is overridden by the target method {@link #getTargetMethod()}
     * 
     * @return Method that declared on ancestor type
     */
    public abstract MethodInfo getAncestorMethod();

    /**
     * The parameter that target {@link ConstraintAnnotation} was set,
     * Parameter defined on {@link #getAncestorMethod()}
     * 
     * @return The parameter that target {@link ConstraintAnnotation} was set
     */
    public abstract ParameterInfo getAncestorParameter();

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

    /**
     * The parameter is not defined {@link ConstraintAnnotation} on
     * {@link #getTargetMethod()} but previous {@link ConstraintAnnotation} have
     * been defined
     * 
     * @return The parameter which is not defined {@link ConstraintAnnotation}
     */
    public abstract ParameterInfo getTargetParameter();

}
