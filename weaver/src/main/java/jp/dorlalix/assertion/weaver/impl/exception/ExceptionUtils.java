package jp.dorlalix.assertion.weaver.impl.exception;

import javassist.CtBehavior;
import javassist.CtConstructor;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.exception.LineNumberNotAvailableException;
import jp.dorlalix.assertion.weaver.api.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ConstructorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.impl.exception.info.ConstructorInfoImpl;
import jp.dorlalix.assertion.weaver.impl.exception.info.MethodInfoImpl;

/**
 * Utilities of assertion exception information
 *
 */
public class ExceptionUtils {

  /**
   * The line value string for the location
   *
   * @param behaviorInfo - constructor or method information
   * @return The line value string for the location
   */
  static String getLocationLineValue(final BehaviorInfo behaviorInfo) {
    if (null == behaviorInfo) {
      throw new IllegalArgumentException("behaviorInfo is null.");
    }

    // Builds a line shaped like a stack trace frame, for example "at a.B.m(B.java:12)\n". Without
    // line numbers it reads "at a.B.m(B.java:-1)  // line number is not available\n".
    final StringBuilder sb = new StringBuilder();
    sb.append("at ");
    sb.append(getBehaviroNameBodyCompatibleWithPrintStackTrace(behaviorInfo));
    sb.append("(");
    sb.append(getFileNameAndLineNumberEvenIfLineNumberIsNotAvailable(behaviorInfo));
    sb.append(")");
    sb.append(getMessageForLineNumberNotAvailable(behaviorInfo));
    sb.append("\n");
    return sb.toString();
  }

  /**
   * Gets the string if line number is not available on the class.
   *
   * @param behaviorInfo - constructor or method information
   * @return The string if line number is not available on the class.
   */
  private static String getMessageForLineNumberNotAvailable(final BehaviorInfo behaviorInfo) {
    if (null == behaviorInfo) {
      throw new IllegalArgumentException("behaviorInfo is null.");
    }
    try {
      // The result is ignored, since the call only tests whether a line number exists.
      behaviorInfo.getLineNumber();
      return "";
    } catch (final LineNumberNotAvailableException e) {
      return "  // line number is not available";
    }
  }

  /**
   * Gets a file name and then line number.
   *
   * If line number is not available, line number is -1
   *
   * @param behaviorInfo - constructor or method information
   * @return a file name and then line number
   */
  private static String getFileNameAndLineNumberEvenIfLineNumberIsNotAvailable(final BehaviorInfo behaviorInfo) {
    if (null == behaviorInfo) {
      throw new IllegalArgumentException("behaviorInfo is null.");
    }

    final String lineNumber;
    try {
      lineNumber = Integer.toString(behaviorInfo.getLineNumber());
    } catch (final LineNumberNotAvailableException e) {
      // -1 marks a missing line number so the frame keeps its file:line shape.
      return behaviorInfo.getSourceFileName() + ":" + "-1";
    }
    return behaviorInfo.getSourceFileName() + ":" + lineNumber;
  }

  /**
   * The behavior name line body compatible with print stack trace.
   *
   * @param behaviorInfo - constructor or method information
   * @return The behavior name line body compatible with print stack trace
   */
  private static String getBehaviroNameBodyCompatibleWithPrintStackTrace(
    final BehaviorInfo behaviorInfo) {
    if (null == behaviorInfo) {
      throw new IllegalArgumentException("behaviorInfo is null.");
    }

    final boolean isConstructor = ConstructorInfo.class.isInstance(behaviorInfo);
    // Keeps the part of the name before the first "(", dropping the parameter list. A constructor
    // gets ".<init>" appended as printStackTrace shows it, so a long name "a.B(int)" gives
    // "a.B.<init>".
    return
    behaviorInfo.getLongName().split("\\(")[0] +
        (isConstructor ? ".<init>" : "");
  }

  /**
   * The line value string for the source file and line number
   *
   * @param behaviorInfo - constructor or method information
   * @return The line value string for the source file and line number
   */
  static String getSourceFileLineValue(final BehaviorInfo behaviorInfo) {
    if (null == behaviorInfo) {
      throw new IllegalArgumentException("behaviorInfo is null.");
    }
    final String lineNumber;
    try {
      lineNumber = ":" + Integer.toString(behaviorInfo.getLineNumber());
    } catch (final LineNumberNotAvailableException e) {
      // Unlike the location line, a missing line number drops the colon and the number entirely,
      // giving for example "B.java\n".
      return behaviorInfo.getSourceFileName() + "\n";
    }
    return behaviorInfo.getSourceFileName() + lineNumber + "\n";
  }

  /**
   * createBehaviorInfo
   *
   * @param ctBehavior - Javassist information of a method or constructor
   * @return BehaviorInfo
   */
  static BehaviorInfo createBehaviorInfo(final CtBehavior ctBehavior) {
    if (null == ctBehavior) {
      throw new IllegalArgumentException("ctBehavior is null.");
    }
    // Any behavior that is not a constructor is cast to a method.
    if (CtConstructor.class.isInstance(ctBehavior)) {
       return new ConstructorInfoImpl((CtConstructor) ctBehavior);
    } else {
       return new MethodInfoImpl((CtMethod) ctBehavior);
    }
  }

  /**
   * The return type line value string
   *
   * @param methodInfo - method information
   * @return The string line of the return type
   */
  static String getReturnTypeLineBody(
    final MethodInfo methodInfo) {
    if (null == methodInfo) {
      throw new IllegalArgumentException("methodInfo is null.");
    }
    return methodInfo.getReturnType().getName() + "\n";
  }

  /**
   * The method line value string
   *
   * @param methodInfo - method information
   * @return The method line value string
   */
  static String getMethodLineBody(
    final MethodInfo methodInfo) {
    if (null == methodInfo) {
      throw new IllegalArgumentException("methodInfo is null.");
    }
    // Gives the simple name of the return type, then the long name.
    return
    methodInfo.getReturnType().getSimpleName() + " " +
    methodInfo.getLongName() + "\n";
  }

  /**
   * The annotation line value string
   *
   * @param annotationInfo - annotation information
   * @return The annotation line value string
   */
  static String getAnnotationLineBody(final AnnotationInfo annotationInfo) {
    if (null == annotationInfo) {
      throw new IllegalArgumentException("annotationInfo is null.");
    }
    return "@" + annotationInfo.getName() + "\n";
  }

  /**
   * The parameter line title string
   *
   * @param parameterInfo - parameter information
   * @param headPad - the number of padding blanks before the word "parameter"
   * @param tailPad - the number of padding blanks after the title words
   * @return The parameter line title string
   */
  static String getParameterLineTitle(
    final ParameterInfo parameterInfo,
    final int headPad,
    final int tailPad) {
    if (null == parameterInfo) {
      throw new IllegalArgumentException("parameterInfo is null.");
    }

    final StringBuilder sb = new StringBuilder();
    // Both titles are 15 characters long. With headPad 4 and tailPad 0, the " : " that follows
    // lines up with "    parameter type  : " in the detailed description.
    for (int i = 0; i < headPad; i++) {
      sb.append(" ");
    }
    // getName is called only to test whether a name exists; its value is unused.
    try {
      parameterInfo.getName();
      sb.append("parameter name ");
    } catch (final ParameterInfo.ParameterNameNotAvailableException e) {
      sb.append("parameter index");
    }
    for (int i = 0; i < tailPad; i++) {
      sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * The parameter line value string
   *
   * @param parameterInfo - parameter information
   * @return The parameter line value string
   */
  static String getParameterLineBody(final ParameterInfo parameterInfo) {
    if (null == parameterInfo) {
      throw new IllegalArgumentException("parameterInfo is null.");
    }
    try {
      // For example, "count [index = 0]\n", or just "0\n" when the name is unavailable.
      return
      parameterInfo.getName() + " [index = " + parameterInfo.getIndex() + "]" + "\n";
    } catch (final ParameterInfo.ParameterNameNotAvailableException e) {
      return
      parameterInfo.getIndex() + "\n";
    }
  }

  /**
   * The parameter type line value string
   *
   * @param parameterInfo - parameter information
   * @return The parameter type line value string
   */
  static String getParameterTypeLineBody(final ParameterInfo parameterInfo) {
    if (null == parameterInfo) {
      throw new IllegalArgumentException("parameterInfo is null.");
    }
    return
    parameterInfo.getType().getName() + "\n";
  }
}
