package jp.dorlalix.assertion.weaver.api.exception;

import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;

/**
 * 
 * Exception for illegal use of constraint annotation
 */
public abstract class IllegalUseOfConstraintAnnotationException extends Exception {

    /**
     * Get brief explanation of this exception
     * 
     * @return brief explanation of this exception
     */
    public abstract String getDescription();

    /**
     * Get detailed explanation of this exception
     * 
     * @return detailed explanation of this exception
     */
    public abstract String getDetailedDescription();

    /**
     * Returns the target behavior that has illegal constraint annotation use.
     * <br>
     * The specific target can be obtained through the getTarget...() methods
     * defined by the subclasses
     * 
     * @return behavior information
     */
    public abstract BehaviorInfo getTargetBehavior();
}
