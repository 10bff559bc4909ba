package jp.dorlalix.assertion.weaver.api.exception.info;

/**
 * Information of annotation that stored on IllegalUseOfXXXExceptionXXX
 * EXCEPTION<br>
 * This info is specialized for {@link ConstraintAnnotation}
 */
public interface AnnotationInfo {

    /**
     * Return type of this annotation
     * 
     * @return type of this annotation
     */
    TypeInfo getType();

    /**
     * Return full type name of this annotation
     * 
     * @return full type name of this annotation
     */
    String getName();

    /**
     * Return simple type name of this annotation
     * 
     * @return simple type name of this annotation
     */
    String getSimpleName();
}
