/*
 * Describes one parameter of a CtBehavior at a zero-based index, capturing its type and, when
 * available, its name at construction. A missing name is stored as null and reported only when
 * getName is called. The object can therefore still be built and used for its type.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.api.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class ParameterInfoImpl implements ParameterInfo {

  private final int index;
  private final String name;
  private final TypeInfo type;

  /**
   * @param index パラメータの位置
   * @param ctBehavior コンテキストビヘイビア
   */
  public ParameterInfoImpl(final int index, final CtBehavior ctBehavior) {
    super();

    if (index < 0) {
      throw new IllegalArgumentException("index must not be negative. index = " + index);
    }
    if (ctBehavior == null) {
      throw new IllegalArgumentException("ctBehavior is null.");
    }

    this.index = index;
    // The type and the name come from two separate JavassistUtils arrays. An index beyond the
    // returned array's length throws ArrayIndexOutOfBoundsException from this constructor.
    this.type = new TypeInfoImpl(JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior)[index]);

    String nameTmp;
    try {
      nameTmp = JavassistUtils.getParameterNames(ctBehavior)[index];
    } catch (final JavassistUtils.NoAvailableParameterNameInfoException exception) {
      // No name information is not an error at this point. The null marks it for getName to report
      // later.
      nameTmp = null;
    }
    this.name = nameTmp;
  }

  @Override
  public int getIndex() {
    return this.index;
  }

  @Override
  public String getName() throws ParameterNameNotAvailableException {
    if (this.name == null) {
      throw new ParameterNameNotAvailableException();
    }
    return this.name;
  }

  @Override
  public TypeInfo getType() {
    return this.type;
  }

}
