/*
 * Adapts a CtClass to TypeInfo. Each getter queries the wrapped class on every call, and the
 * source file name is looked up through JavassistUtils.
 */
package jp.dorlalix.assertion.weaver.impl.exception.info;

import javassist.CtClass;

import jp.dorlalix.assertion.weaver.api.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class TypeInfoImpl implements TypeInfo {

  private final CtClass ctClass;

  /**
   * @param ctClass コンテキストクラス
   */
  public TypeInfoImpl(final CtClass ctClass) {
    super();

    if (ctClass == null) {
      throw new IllegalArgumentException("ctClass is null.");
    }
    this.ctClass = ctClass;
  }

  @Override
  public String getName() {
    return this.ctClass.getName();
  }

  @Override
  public String getSimpleName() {
    return this.ctClass.getSimpleName();
  }

  @Override
  public String getSourceFileName() {
    return JavassistUtils.getSourceFileName(this.ctClass);
  }

  @Override
  public String getPackageName() throws PackageNotFoundException {
    final String name = this.ctClass.getPackageName();
    // A null package name, which Javassist returns for a class in the default package, becomes a
    // checked PackageNotFoundException, so callers never receive null.
    if (name == null) {
      throw new PackageNotFoundException();
    }
    return name;
  }

}
