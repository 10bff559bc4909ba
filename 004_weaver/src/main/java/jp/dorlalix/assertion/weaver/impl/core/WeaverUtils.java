package jp.dorlalix.assertion.weaver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.ConstraintAnnotation;
import jp.dorlalix.assertion.constraints.Woven;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class WeaverUtil {

  static boolean isAlreadyWoven(final CtClass ctClass) {
    final AnnotationsAttribute attr
      = JavassistUtils.toAnnotationsAttribute(ctClass);
    if (attr == null) {
      return false;
    }
    return attr.getAnnotation(Woven.class.getName()) != null;
  }

  static void weaveWovenFlag(final CtClass ctClass) {
    final ClassFile cf = ctClass.getClassFile();
    final ConstPool cp = cf.getConstPool();
    AnnotationsAttribute attr
      = (AnnotationsAttribute) cf.getAttribute("RuntimeVisibleAnnotations");
    if (attr == null) {
      attr = new AnnotationsAttribute(cp, "RuntimeVisibleAnnotations");
    }
    final javassist.bytecode.annotation.Annotation annotation
      = new javassist.bytecode.annotation.Annotation(Woven.class.getName(), cp);
    attr.addAnnotation(annotation);
    cf.addAttribute(attr);
    cf.setVersionToJava5();
  }

  static boolean isAnnotatedByConstraintAnnotation(final ClassPool classPool,
      final javassist.bytecode.annotation.Annotation annotation) {
    return JavassistUtils.isAnnotatedWithMetaAnnotation(
        classPool,
        annotation,
        ConstraintAnnotation.class.getName());
  }

  /**
   * Checks that the overriding method keeps the parameter and return value
   * constraint annotations of every ancestor method it overrides.
   * @param targetMethod the overriding method
   */
  static void assertProperlyOverridden(final CtMethod targetMethod) {
    final ClassPool classPool = targetMethod.getDeclaringClass().getClassPool();
    for (final CtMethod ancestorMethod : getAncestorMethods(targetMethod)) {
      assertParametersProperlyOverridden(classPool, targetMethod, ancestorMethod);
      assertReturnValueProperlyOverridden(classPool, targetMethod, ancestorMethod);
    }
  }

  static ConstraintAssertionWeaver getTargetConstraintAssertionWeaver(
      final javassist.bytecode.annotation.Annotation annotation) {
    for (final ConstraintAssertionWeaver constraintAssertionWeaver
          : Weaver.constraintAssertionWeavers) {
      if (annotation.getTypeName().equals(
          constraintAssertionWeaver.getTargetConstraintAnnotation().getName())) {
        return constraintAssertionWeaver;
      }
    }
    throw new IllegalStateException(annotation.getTypeName()
        + " is annotated by " + ConstraintAnnotation.class.getName()
        + ", but no handler found.");
  }

  static Set<CtMethod> getAncestorMethods(final CtMethod ctBehavior) {
    if (JavassistUtils.isPrivate(ctBehavior)) {
      return new HashSet<CtMethod>();
    }
    final Set<CtMethod> ancestorMethods = new HashSet<CtMethod>();
    for (final CtClass ancestorClassesOrInterface
        : JavassistUtils.getAssignableTypesExpectItself(ctBehavior)) {
      for (CtMethod candidate : ancestorClassesOrInterface.getMethods()) {
        if (JavassistUtils.isPrivate(candidate)) {
          continue;
        }
        if (!ctBehavior.getName().equals(candidate.getName())) {
          continue;
        }
        if (hasSameMethodParameterTypes(ctBehavior, candidate)) {
          ancestorMethods.add(candidate);
        }
      }
    }
    return ancestorMethods;
  }

  static boolean hasSameMethodParameterTypes(
      final CtMethod targetMethod,
      final CtMethod ancestorCandidateMethod) {
    final CtClass[] targetMethodParameterTypes
      = JavassistUtils.getParameterTypes(targetMethod);
    final CtClass[] ancestorCandidateMethodParameterTypes
      = JavassistUtils.getParameterTypes(ancestorCandidateMethod);
    if (targetMethodParameterTypes.length
        != ancestorCandidateMethodParameterTypes.length) {
      return false;
    }
    for (int i = 0; i < targetMethodParameterTypes.length; i++) {
      final String targetMethodParameterTypeName
        = targetMethodParameterTypes[i].getName();
      final String ancestorCandidateMethodParameterTypeName
        = ancestorCandidateMethodParameterTypes[i].getName();
      if (!targetMethodParameterTypeName
          .equals(ancestorCandidateMethodParameterTypeName)) {
        return false;
      }
    }
    return true;
  }

  static javassist.bytecode.annotation.Annotation[] getParameterConstraintAnnotations(
      final ClassPool classPool,
      final CtBehavior ctBehavior,
      final int paramIndex) {
    final List<javassist.bytecode.annotation.Annotation> parameterConstraintAnnotations
      = new ArrayList<javassist.bytecode.annotation.Annotation>();
    for (final javassist.bytecode.annotation.Annotation parameterAnnotation
        : JavassistUtils.getParameterAnnotations(ctBehavior, paramIndex)) {
      if (isAnnotatedByConstraintAnnotation(classPool, parameterAnnotation)) {
        parameterConstraintAnnotations.add(parameterAnnotation);
      }
    }
    return parameterConstraintAnnotations.toArray(
        new javassist.bytecode.annotation.Annotation[
                parameterConstraintAnnotations.size()]);
  }

  static javassist.bytecode.annotation.Annotation[] getReturnValueConstraintAnnotations(
      final ClassPool classPool,
      final CtBehavior ctBehavior) {
    final List<javassist.bytecode.annotation.Annotation> retrunValueConstraintAnnotations
      = new ArrayList<javassist.bytecode.annotation.Annotation>();
    for (final javassist.bytecode.annotation.Annotation annotation
        : JavassistUtils.getAnnotations(ctBehavior)) {
      if (isAnnotatedByConstraintAnnotation(classPool, annotation)) {
        retrunValueConstraintAnnotations.add(annotation);
      }
    }
    return retrunValueConstraintAnnotations.toArray(
        new javassist.bytecode.annotation.Annotation[
                retrunValueConstraintAnnotations.size()]);
  }

  static void assertReturnValueProperlyOverridden(
      final ClassPool classPool,
      final CtMethod overridingMethod,
      final CtMethod overriddenMethod) {
    for (final javassist.bytecode.annotation.Annotation ancestorAnnotation
        : getReturnValueConstraintAnnotations(classPool, overriddenMethod)) {
      final javassist.bytecode.annotation.Annotation[] annotations
        = JavassistUtils.getAnnotations(overridingMethod);
      boolean isExist = false;
      for (int k = 0; k < annotations.length; k++) {
        final javassist.bytecode.annotation.Annotation targetAnnotation
          = annotations[k];
        if (targetAnnotation.getTypeName().equals(
            ancestorAnnotation.getTypeName())) {
          isExist = true;
          break;
        }
      }
      if (!isExist) {
        final int overridingMethodLineNumber
          = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(overridingMethod);
        final int overriddenMethodLineNumber
          = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(overriddenMethod);
        throw new Weaver.IllegalReturnValueOverridingException(
            overridingMethod,
            overriddenMethod,
            ancestorAnnotation,
            overridingMethodLineNumber,
            overriddenMethodLineNumber);
      }
    }
  }

  static void assertParametersProperlyOverridden(
      final ClassPool classPool,
      final CtMethod targetMethod,
      final CtMethod ancestorMethod) {
    for (int paramIndex = 0;
          paramIndex
            < JavassistUtils.getParameterTypes(targetMethod).length;
          paramIndex++) {
      assertParameterProperlyOverridden(classPool, targetMethod, ancestorMethod, paramIndex);
    }
  }

  static void assertParameterProperlyOverridden(
      final ClassPool classPool,
      final CtMethod targetMethod,
      final CtMethod ancestorMethod,
      int paramIndex) {
    for (final javassist.bytecode.annotation.Annotation ancestorAnnotation
        : getParameterConstraintAnnotations(
            classPool,
            ancestorMethod,
            paramIndex)) {
      final javassist.bytecode.annotation.Annotation[] annotations
        = JavassistUtils.getParameterAnnotations(targetMethod)[paramIndex];
      boolean isExist = false;
      for (int k = 0; k < annotations.length; k++) {
        final javassist.bytecode.annotation.Annotation targetAnnotation
          = annotations[k];
        if (targetAnnotation.getTypeName().equals(
            ancestorAnnotation.getTypeName())) {
          isExist = true;
          break;
        }
      }
      if (!isExist) {
        final String targetParamName
          = getParameterNamesEvenIfNoAvailableParameterNameInfo(targetMethod)[paramIndex];
        final String ancestorParamName
          = getParameterNamesEvenIfNoAvailableParameterNameInfo(ancestorMethod)[paramIndex];
        final int overridingMethodLineNumber
          = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(targetMethod);
        final int overriddenMethodLineNumber
          = JavassistUtils.getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(ancestorMethod);
        throw new Weaver.IllegalParameterOverridingException(
            targetMethod,
            ancestorMethod,
            ancestorAnnotation,
            paramIndex,
            targetParamName,
            ancestorParamName,
            overridingMethodLineNumber,
            overriddenMethodLineNumber);
      }
    }
  }

  public static String[] getParameterNamesEvenIfNoAvailableParameterNameInfo(
      final CtBehavior ctMethod) {
    try {
      return JavassistUtils.getParameterNames(ctMethod);
    } catch (JavassistUtils.NoAvailableParameterNameInfoException e) {
    } catch (NotFoundException e) {
    }
    final String[] parameterNames
      = new String[JavassistUtils.getParameterTypes(ctMethod).length];
    for (int i = 0; i < parameterNames.length; i++) {
      parameterNames[i] = "" + i + "(zero base)";
    }
    return parameterNames;
  }

  public static CtClass getCtClass(
      final ClassPool classPool,
      final byte[] classfileBuffer)
        throws Weaver.NotClassFileException {
    try {
    final InputStream in = new ByteArrayInputStream(classfileBuffer);
      final CtClass ctClass = classPool.makeClass(in);
      return ctClass;
    } catch (IOException e) {
      throw new Weaver.NotClassFileException(e);
    }
  }

}
