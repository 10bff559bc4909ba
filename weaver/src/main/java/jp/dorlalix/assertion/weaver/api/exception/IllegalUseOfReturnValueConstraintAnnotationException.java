package jp.dorlalix.assertion.weaver.api.exception;

import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;

/**
 * Exception for illegal use of return value constraint annotation
 */
public abstract class IllegalUseOfReturnValueConstraintAnnotationException
        extends
            IllegalUseOfConstraintAnnotationException {

    /**
     * Returns the method that has illegal return value constraint annotation
     * use. <br>
     * 
     * @return method information
     */
    public abstract MethodInfo getTargetMethod();

    /**
     * Returns the annotation that is target return value constraint annotation
     * 
     * @return annotation information
     */
    public abstract AnnotationInfo getTargetAnnotation();

}
