/*
 * Shared base for constructor and method descriptions that holds one CtBehavior and answers each
 * query from it on demand. Line numbers come from JavassistUtils. The source file and package come
 * from a declaring-type TypeInfoImpl that is rebuilt on every call.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.exception.LineNumberNotAvailableException;
import jp.dorlalix.assertion.weaver.api.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

public abstract class BehaviorInfoImpl implements BehaviorInfo {

  private final CtBehavior ctBehavior;

  /**
   * @param ctBehavior コンテキストビヘイビア
   */
  public BehaviorInfoImpl(final CtBehavior ctBehavior) {
    super();

    if (ctBehavior == null) {
      throw new IllegalArgumentException("ctBehavior is null.");
    }
    this.ctBehavior = ctBehavior;
  }

  @Override
  public int getLineNumber() throws LineNumberNotAvailableException {
    try {
      return JavassistUtils.getLineNumber(this.ctBehavior);
    } catch (final JavassistUtils.LineNumberNotAvailableException exception) {
      // The utility's exception is turned into the API's LineNumberNotAvailableException, so
      // callers see the API type rather than the JavassistUtils one. The original cause is not
      // attached.
      throw new LineNumberNotAvailableException();
    }
  }

  @Override
  public String getLongName() {
    return this.ctBehavior.getLongName();
  }

  @Override
  public TypeInfo getDeclaringType() {
    // A fresh wrapper is made on each call, so getSourceFileName and getPackageName each build
    // their own and nothing is cached.
    return new TypeInfoImpl(this.ctBehavior.getDeclaringClass());
  }

  @Override
  public String getSourceFileName() {
    return this.getDeclaringType().getSourceFileName();
  }

  @Override
  public String getPackageName() throws TypeInfo.PackageNotFoundException {
    return this.getDeclaringType().getPackageName();
  }

}
