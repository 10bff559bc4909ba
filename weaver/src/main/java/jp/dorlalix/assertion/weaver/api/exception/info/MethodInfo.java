package jp.dorlalix.assertion.weaver.api.exception.info;

/**
 * Information of method. This interface provide method that use for add
 * {@link ConstraintAnnotation} illegal use information to
 * IllegalUseOfXXXExceptionXXX EXCEPTION
 * 
 * @see javassist.CtMethod
 */
public interface MethodInfo extends BehaviorInfo {

    /**
     * See javassist.CtMethod.getReturnType()
     * 
     * @return return type of this method
     */
    TypeInfo getReturnType();

}
