package jp.dorlalix.assertion.weaver.api.exception.info;

/**
 * Return information of type. This interface provide method that use for add
 * {@link ConstraintAnnotation} illegal use information to
 * IllegalUseOfXXXExceptionXXX EXCEPTION
 * 
 * @see javassist.CtClass
 */
public interface TypeInfo {

    /**
     * See javassist.CtClass.getName()
     * 
     * @return full name of this type
     */
    String getName();

    /**
     * See javassist.CtClass.getSimpleName()
     * 
     * @return simple name of this type
     */
    String getSimpleName();

    /**
     * See javassist.CtClass.getClassFile().getSourceFile()
     * 
     * @return source file
     */
    String getSourceFileName();

    /**
     * Return name of package that defined this type or inherited package of
     * outer type
     * 
     * @return name of package that defined this type
     * @throws PackageNotFoundException
     */
    String getPackageName() throws PackageNotFoundException;

    /**
     * Declared by getPackageName, and by BehaviorInfo.getPackageName, when neither this type nor
     * an enclosing outer type yields a package name. Callers must handle it rather than assume a
     * name.
     */
    public class PackageNotFoundException extends Exception {

    }
}
