/*
 * Presents a CtBehavior as a ConstructorInfo, inheriting every query unchanged from
 * BehaviorInfoImpl.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.exception.info.ConstructorInfo;

public class ConstructorInfoImpl extends BehaviorInfoImpl implements ConstructorInfo {

  /**
   * @param ctBehavior コンテキストビヘイビア
   */
  public ConstructorInfoImpl(final CtBehavior ctBehavior) {
    super(ctBehavior);
  }

}
