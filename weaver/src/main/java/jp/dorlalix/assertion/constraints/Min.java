package jp.dorlalix.assertion.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated number parameter, or the return value of the annotated method, must not be less than {@link #value()}.
 */
@ConstraintAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface Min {

    /**
     * @return the lower bound
     */
    double value();
}
