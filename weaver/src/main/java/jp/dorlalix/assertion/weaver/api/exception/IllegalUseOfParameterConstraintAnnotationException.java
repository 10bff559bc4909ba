package jp.dorlalix.assertion.weaver.api.exception;

import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;

/**
 * Exception for illegal use of parameter constraint annotation
 */
public abstract class IllegalUseOfParameterConstraintAnnotationException
        extends
            IllegalUseOfConstraintAnnotationException {

    /**
     * Returns the parameter that has illegal parameter constraint annotation
     * use. <br>
     * 
     * @return parameter information
     */
    public abstract ParameterInfo getTargetParameter();

    /**
     * Returns the annotation that is target parameter constraint annotation
     * 
     * @return annotation information
     */
    public abstract AnnotationInfo getTargetAnnotation();

}
