/*
 * Adds the return type to the shared behavior queries, resolving it once through JavassistUtils in
 * the constructor.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class MethodInfoImpl extends BehaviorInfoImpl implements MethodInfo {

  private final TypeInfo returnType;

  /**
   * @param ctMethod コンテキストメソッド
   */
  public MethodInfoImpl(final CtMethod ctMethod) {
    super(ctMethod);

    // This runs after super, so BehaviorInfoImpl rejects a null ctMethod before the return type is
    // looked up.
    this.returnType = new TypeInfoImpl(JavassistUtils.getReturnType(ctMethod));
  }

  @Override
  public TypeInfo getReturnType() {
    return this.returnType;
  }

}
