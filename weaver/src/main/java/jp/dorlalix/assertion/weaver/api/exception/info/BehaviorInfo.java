package jp.dorlalix.assertion.weaver.api.exception.info;

import jp.dorlalix.assertion.weaver.api.exception.LineNumberNotAvailableException;

/**
 * Information of method or constructor. This interface provide method that use
 * for add {@link ConstraintAnnotation} illegal use information to
 * IllegalUseOfXXXExceptionXXX EXCEPTION
 * 
 * @see javassist.CtBehavior
 */
public interface BehaviorInfo {

    /**
     * See javassist.CtBehavior.getLineNumber()
     * 
     * @return line number
     * @throws LineNumberNotAvailableException
     */
    int getLineNumber() throws LineNumberNotAvailableException;

    /**
     * See javassist.CtBehavior.getLongName()
     * 
     * @return long name
     */
    String getLongName();

    /**
     * See javassist.CtBehavior.getDeclaringClass()
     * 
     * @return declaring type
     */
    TypeInfo getDeclaringType();

    /**
     * See javassist.CtBehavior.getDeclaringClass().getClassFile()
     * 
     * @return source file name that defined this behavior
     */
    String getSourceFileName();

    /**
     * See javassist.CtBehavior.getDeclaringClass().getPackageName()
     * 
     * @return package name that defined this behavior
     * @throws TypeInfo.PackageNotFoundException
     */
    String getPackageName() throws TypeInfo.PackageNotFoundException;

}
