/*
 * Static helpers shared by the weaving code. One pair reads and stamps a runtime-visible Woven
 * marker annotation on a class, so already processed classes can be recognised. Other helpers
 * parse raw class bytes into a CtClass, collect the annotations that are meta-annotated with
 * ConstraintAnnotation from parameters and methods, and find the registered weaver in
 * WeaverImpl.constraintAssertionWeavers by annotation type name. The override checks walk the
 * ancestors of a method and require that it repeats every parameter and return value constraint
 * they declare. The last helpers turn javassist compile failures into unchecked exceptions when
 * the generated assertion source is inserted.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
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
import jp.dorlalix.assertion.weaver.api.exception.IllegalParameterConstraintAnnotationOverridingException;
import jp.dorlalix.assertion.weaver.api.exception.IllegalReturnValueConstraintAnnotationOverridingException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalParameterConstraintAnnotationOverridingExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalReturnValueConstraintAnnotationOverridingExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class WeaverUtils {

  static boolean isAlreadyWoven(final CtClass ctClass) {
    // A class with no annotations attribute cannot carry the marker, so the method returns false.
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
    // An existing visible annotations attribute is reused so the class keeps its other
    // runtime-visible annotations; a new one is created only when absent.
    AnnotationsAttribute attr
      = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
    if (attr == null) {
      attr = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);
    }
    final javassist.bytecode.annotation.Annotation annotation
      = new javassist.bytecode.annotation.Annotation(Woven.class.getName(), cp);
    attr.addAnnotation(annotation);
    cf.addAttribute(attr);
    // Annotation attributes are a Java 5 class file feature, so older class files get their
    // version raised to Java 5 to carry the marker.
    if (cf.getMajorVersion() < ClassFile.JAVA_5) {
      cf.setVersionToJava5();
    }
  }

  public static boolean isAnnotatedByConstraintAnnotation(final ClassPool classPool,
      final javassist.bytecode.annotation.Annotation annotation) {
    // True when the annotation's own type is annotated with ConstraintAnnotation, which is how
    // constraint annotations are told apart from any other annotation.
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
  static void assertProperlyOverridden(final CtMethod targetMethod)
      throws IllegalParameterConstraintAnnotationOverridingException,
        IllegalReturnValueConstraintAnnotationOverridingException {
    // The declaring class's pool is used to resolve annotation types on both the method and its
    // ancestors.
    final ClassPool classPool = targetMethod.getDeclaringClass().getClassPool();
    // Each ancestor is checked independently, so the first missing constraint on any ancestor
    // raises the exception and stops the check.
    for (final CtMethod ancestorMethod : getAncestorMethods(targetMethod)) {
      assertParametersProperlyOverridden(classPool, targetMethod, ancestorMethod);
      assertReturnValueProperlyOverridden(classPool, targetMethod, ancestorMethod);
    }
  }

  static ConstraintAnnotationAssertionWeaver getTargetConstraintAssertionWeaver(
      final javassist.bytecode.annotation.Annotation annotation) {
    // Linear search by fully qualified type name; the first registered weaver whose target
    // annotation matches wins.
    for (final ConstraintAnnotationAssertionWeaver constraintAssertionWeaver
          : WeaverImpl.constraintAssertionWeavers) {
      if (annotation.getTypeName().equals(
          constraintAssertionWeaver.getTargetConstraintAnnotation().getName())) {
        return constraintAssertionWeaver;
      }
    }
    // Reached when an annotation is recognised as a constraint but no registered weaver targets
    // it.
    throw new IllegalStateException(annotation.getTypeName()
        + " is annotated by " + ConstraintAnnotation.class.getName()
        + ", but no handler found.");
  }

  static Set<CtMethod> getAncestorMethods(final CtMethod ctBehavior) {
    // A private method overrides nothing, so it gets an empty set.
    if (JavassistUtils.isPrivate(ctBehavior)) {
      return new HashSet<CtMethod>();
    }
    final Set<CtMethod> ancestorMethods = new HashSet<CtMethod>();
    // Candidates are the methods of the types returned by getAssignableTypesExpectItself. A
    // candidate matches when it is not private, has the same name and has exactly the same
    // parameter type names. Return types are not compared, and the set removes duplicate entries.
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
    // Different arity means no override. For example, (int, String) against (int, Object) passes
    // this length test but fails at index 1.
    if (targetMethodParameterTypes.length
        != ancestorCandidateMethodParameterTypes.length) {
      return false;
    }
    for (int i = 0; i < targetMethodParameterTypes.length; i++) {
      final String targetMethodParameterTypeName
        = targetMethodParameterTypes[i].getName();
      final String ancestorCandidateMethodParameterTypeName
        = ancestorCandidateMethodParameterTypes[i].getName();
      // Types are compared by fully qualified name, so a subtype parameter does not count as the
      // same.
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
    // Keeps only the constraint annotations on the given parameter, in their declared order; the
    // result is empty when there are none.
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
    // Annotations on the method itself stand for constraints on its return value.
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
      final CtMethod overriddenMethod)
        throws IllegalReturnValueConstraintAnnotationOverridingException {
    // Every constraint on the overridden method must reappear on the overriding method with the
    // same type name. Member values are not compared, and the overriding method may add
    // constraints of its own.
    for (final javassist.bytecode.annotation.Annotation ancestorAnnotation
        : getReturnValueConstraintAnnotations(classPool, overriddenMethod)) {
      // The overriding method's annotations are not filtered, but the match is by type name, so
      // only a same-named constraint can satisfy it.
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
        throw new IllegalReturnValueConstraintAnnotationOverridingExceptionImpl(
            overriddenMethod,
            ancestorAnnotation,
            overridingMethod);
      }
    }
  }

  static void assertParametersProperlyOverridden(
      final ClassPool classPool,
      final CtMethod targetMethod,
      final CtMethod ancestorMethod)
        throws IllegalParameterConstraintAnnotationOverridingException {
    // Index bounds come from the target method; ancestors were matched on identical parameter
    // types, so the counts agree.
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
      int paramIndex)
        throws IllegalParameterConstraintAnnotationOverridingException {
    // Same rule as for return values, applied to one parameter slot: each ancestor constraint on
    // that index must appear by type name on the target's same index.
    for (final javassist.bytecode.annotation.Annotation ancestorAnnotation
        : getParameterConstraintAnnotations(
            classPool,
            ancestorMethod,
            paramIndex)) {
      final javassist.bytecode.annotation.Annotation[] annotations
        = JavassistUtils.getParameterAnnotations(targetMethod, paramIndex);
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
        // Reports the index and the ancestor annotation that the overriding method dropped.
        throw new IllegalParameterConstraintAnnotationOverridingExceptionImpl(
            paramIndex,
            ancestorMethod,
            ancestorAnnotation,
            targetMethod);
      }
    }
  }

  public static String[] getParameterNamesEvenIfNoAvailableParameterNameInfo(
      final CtBehavior ctMethod) {
    // Both failures fall through to synthetic names instead of propagating.
    try {
      return JavassistUtils.getParameterNames(ctMethod);
    } catch (JavassistUtils.NoAvailableParameterNameInfoException e) {
    } catch (NotFoundException e) {
    }
    // The fallback array has one entry per parameter type returned by
    // getParameterTypesWithoutContextParameter.
    final String[] parameterNames
      = new String[JavassistUtils.getParameterTypesWithoutContextParameter(ctMethod).length];
    for (int i = 0; i < parameterNames.length; i++) {
      // With two parameters the fallback names are "0(zero base)" and "1(zero base)".
      parameterNames[i] = "" + i + "(zero base)";
    }
    return parameterNames;
  }

  public static CtClass getCtClass(
      final ClassPool classPool,
      final byte[] classfileBuffer)
        throws NotClassFileException {
    try {
      // Javassist parses the bytes into a class in the given pool; an IOException from that parse
      // is reported as NotClassFileException.
      final InputStream in = new ByteArrayInputStream(classfileBuffer);
      return classPool.makeClass(in);
    } catch (IOException e) {
      throw new NotClassFileException(e);
    }
  }

  /**
   * A short description of a constraint annotation used on a type it does not fit.
   * @param ctBehavior the annotated method or constructor
   * @param type the type of the annotated parameter or return value
   * @param annotation the constraint annotation
   * @return the description
   */
  public static String createSimpleDescription(
      final CtBehavior ctBehavior,
      final CtClass type,
      final javassist.bytecode.annotation.Annotation annotation) {
    // For an int parameter this reads "int is not supported by @" followed by the annotation's
    // simple name, " at " and the behavior's long name.
    return type.getName() + " is not supported by @"
        + JavassistUtils.getSimpleName(JavassistUtils.getClassPool(ctBehavior), annotation)
        + " at " + ctBehavior.getLongName();
  }

  /**
   * Inserts the assertion statement at the beginning of the method or constructor.
   * @param ctBehavior the method or constructor
   * @param assertionStatement the statement in javassist's source
   */
  public static void insertParameterAssertion(
      final CtBehavior ctBehavior,
      final String assertionStatement) {
    try {
      // Javassist compiles the source here; a compile error is rethrown unchecked with the
      // original as cause.
      ctBehavior.insertBefore(assertionStatement);
    } catch (final CannotCompileException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Inserts the assertion statement at the end of the method, where $_ is the return value.
   * @param ctMethod the method
   * @param assertionStatement the statement in javassist's source
   */
  public static void insertReturnValueAssertion(
      final CtMethod ctMethod,
      final String assertionStatement) {
    try {
      // With this form of insertAfter, the inserted code runs only when the method returns
      // normally, not when it throws.
      ctMethod.insertAfter(assertionStatement);
    } catch (final CannotCompileException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

}
