package jp.dorlalix.assertion.weaver.api.exception.info;

/**
 * Information of constructor. This interface provide method that use for add
 * {@link ConstraintAnnotation} illegal use information to
 * IllegalUseOfXXXExceptionXXX EXCEPTION
 * 
 * @see javassist.CtConstructor
 */
public interface ConstructorInfo extends BehaviorInfo {

}
