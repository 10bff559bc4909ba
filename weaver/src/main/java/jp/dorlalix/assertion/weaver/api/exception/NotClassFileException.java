package jp.dorlalix.assertion.weaver.api.exception;

/**
 * 
 * This exception generated then the subject file was not class file
 */
@SuppressWarnings("serial")
public class NotClassFileException extends Exception {

    /**
     * Keeps the underlying failure as the cause, reachable through getCause().
     */
    public NotClassFileException(Throwable cause) {
        super(cause);
    }
}
