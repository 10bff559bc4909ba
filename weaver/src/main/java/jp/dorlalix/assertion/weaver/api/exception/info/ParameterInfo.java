package jp.dorlalix.assertion.weaver.api.exception.info;

/**
 * Information of parameter. This interface provide method that use for add
 * {@link ConstraintAnnotation} illegal use information to
 * IllegalUseOfXXXExceptionXXX EXCEPTION
 */
public interface ParameterInfo {

    /**
     * Return argument index
     * 
     * @return argument index
     */
    int getIndex();

    /**
     * Return argument name or exception occurred<br>
     * Parameter names should compile with -g option
     * 
     * @return argument name
     * @throws ParameterNameNotAvailableException
     */
    String getName() throws ParameterNameNotAvailableException;

    /**
     * Return type of this parameter
     * 
     * @return type of this parameter
     */
    TypeInfo getType();

    /**
     * Declared by getName when no parameter name is recorded in the class file. Callers can fall
     * back to getIndex to identify the parameter.
     */
    public class ParameterNameNotAvailableException extends Exception {

    }
}
