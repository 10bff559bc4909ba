package jp.dorlalix.assertion.weaver.api.exception;

/**
 * 
 * This exception generated when no weaving needed for a enhancement.
 * <p>
 * If this exception thrown, you should treat the subject class file has not
 * problem. <br>
 * You may return the class file uneditable object to class loader.
 */
public class NoWeavingNeededException extends Exception {

}
