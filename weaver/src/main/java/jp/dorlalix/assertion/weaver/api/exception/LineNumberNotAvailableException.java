/*
 * Memberless checked exception that BehaviorInfo.getLineNumber declares for callers to catch.
 */
package jp.dorlalix.assertion.weaver.api.exception;

public class LineNumberNotAvailableException extends Exception {

}
