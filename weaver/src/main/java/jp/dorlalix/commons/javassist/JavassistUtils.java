package jp.dorlalix.commons.javassist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

/**
 * Utilities over javassist for reading and weaving class files.
 *
 * Errors of javassist that only a broken class file or class path could cause go up as unchecked exceptions.
 */
public class JavassistUtils {

    /**
     * Indicates that the class file holds no parameter names (it was compiled without debug information).
     */
    public static class NoAvailableParameterNameInfoException extends NotFoundException {
        public NoAvailableParameterNameInfoException(final CtBehavior ctBehavior) {
            super("no parameter name is available for " + ctBehavior.getLongName());
        }
    }

    /**
     * Indicates that the class file holds no line numbers.
     */
    public static class LineNumberNotAvailableException extends Exception {
    }

    /**
     * @param extraClasspaths folders or jar files to find classes in, besides the system's classes
     * @return a new class pool
     */
    public static ClassPool createClassPool(final String... extraClasspaths) {
        // Passing true appends the system class path.
        final ClassPool classPool = new ClassPool(true);
        // the system path follows the thread's context class loader, which some threads (DestroyJavaVM) lack
        classPool.appendClassPath(new ClassClassPath(JavassistUtils.class));
        for (final String extraClasspath : extraClasspaths) {
            try {
                // Takes a folder or jar path. A path that does not exist comes from the caller, so
                // its NotFoundException becomes IllegalArgumentException.
                classPool.appendClassPath(extraClasspath);
            } catch (final NotFoundException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return classPool;
    }

    public static ClassPool getClassPool(final CtBehavior ctBehavior) {
        return ctBehavior.getDeclaringClass().getClassPool();
    }

    /**
     * @return the type of the annotation
     */
    public static CtClass getCtClass(final ClassPool classPool, final Annotation annotation) {
        try {
            // Unlike isAnnotatedWithMetaAnnotation, a missing annotation type here is an
            // IllegalStateException.
            return classPool.get(annotation.getTypeName());
        } catch (final NotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String getSimpleName(final ClassPool classPool, final Annotation annotation) {
        return getCtClass(classPool, annotation).getSimpleName();
    }

    /**
     * @return whether the type of the annotation carries the meta-annotation; false if the type can not be found
     */
    public static boolean isAnnotatedWithMetaAnnotation(final ClassPool classPool, final Annotation annotation,
            final String metaAnnotationName) {
        // getOrNull avoids an exception for annotation types outside the class path, so those
        // count as not meta-annotated.
        final CtClass annotationType = classPool.getOrNull(annotation.getTypeName());
        return annotationType != null && annotationType.hasAnnotation(metaAnnotationName);
    }

    public static String getSourceFileName(final CtClass ctClass) {
        // getClassFile2 reads without marking the class modified. The result is null when the
        // class file has no SourceFile attribute.
        return ctClass.getClassFile2().getSourceFile();
    }

    public static byte[] toBytecode(final CtClass ctClass) {
        try {
            // toBytecode freezes the class, so it cannot be changed afterwards unless it is
            // defrosted.
            return ctClass.toBytecode();
        } catch (final IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (final CannotCompileException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the constructors and methods written in the source: no static initializer, synthetic or bridge method
     */
    public static List<CtBehavior> getUserDeclaredBehaviors(final CtClass ctClass) {
        final List<CtBehavior> behaviors = new ArrayList<CtBehavior>();
        for (final CtBehavior ctBehavior : ctClass.getDeclaredBehaviors()) {
            // The static initializer is a CtConstructor too, so it is excluded explicitly.
            final boolean isClassInitializer = ctBehavior instanceof CtConstructor
                    && ((CtConstructor) ctBehavior).isClassInitializer();
            if (!isClassInitializer && isUserDeclared(ctBehavior)) {
                behaviors.add(ctBehavior);
            }
        }
        return behaviors;
    }

    /**
     * @return the methods written in the source: no synthetic or bridge method
     */
    public static List<CtMethod> getUserDeclaredMethods(final CtClass ctClass) {
        final List<CtMethod> methods = new ArrayList<CtMethod>();
        for (final CtMethod ctMethod : ctClass.getDeclaredMethods()) {
            if (isUserDeclared(ctMethod)) {
                methods.add(ctMethod);
            }
        }
        return methods;
    }

    private static boolean isUserDeclared(final CtBehavior ctBehavior) {
        // Any one of these flags excludes the method. For example, a bridge method carries
        // ACC_BRIDGE (0x0040) and ACC_SYNTHETIC (0x1000).
        return (ctBehavior.getMethodInfo2().getAccessFlags() & (AccessFlag.SYNTHETIC | AccessFlag.BRIDGE)) == 0;
    }

    /**
     * @return every superclass and interface of the behavior's declaring class, not the class itself
     */
    public static Set<CtClass> getAssignableTypesExpectItself(final CtBehavior ctBehavior) {
        // LinkedHashSet keeps the order of discovery: the superclass chain first, depth first,
        // then the interfaces.
        final Set<CtClass> types = new LinkedHashSet<CtClass>();
        addAssignableTypes(ctBehavior.getDeclaringClass(), types);
        return types;
    }

    private static void addAssignableTypes(final CtClass ctClass, final Set<CtClass> types) {
        try {
            final CtClass superclass = ctClass.getSuperclass();
            // add returns false for a type already seen, which stops the recursion when an
            // interface is reached by two paths.
            if (superclass != null && types.add(superclass)) {
                addAssignableTypes(superclass, types);
            }
            for (final CtClass anInterface : ctClass.getInterfaces()) {
                if (types.add(anInterface)) {
                    addAssignableTypes(anInterface, types);
                }
            }
        } catch (final NotFoundException e) {
            // An ancestor missing from the class path stops with IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    //
    // parameters
    //

    /**
     * @return the parameter types of the class file, with the outer instance of an inner class's constructor
     */
    public static CtClass[] getParameterTypes(final CtBehavior ctBehavior) {
        try {
            return ctBehavior.getParameterTypes();
        } catch (final NotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the parameter types as the source and the parameter annotations count them: without the ones that
     *         javac adds in front, like the outer instance of an inner class's constructor, nor, where the parameter
     *         annotations count them, the ones it adds behind, the local variables that a local class uses
     */
    public static CtClass[] getParameterTypesWithoutContextParameter(final CtBehavior ctBehavior) {
        final CtClass[] parameterTypes = getParameterTypes(ctBehavior);
        final int from = getContextParameterCount(ctBehavior);
        final ParameterAnnotationsAttribute attr = toParameterAnnotationsAttribute(ctBehavior);
        // An inner class constructor (Outer, int) with one annotated parameter runs from 1 to
        // min(2, 1 + 1) = 2, giving [int]. An enum constructor (String, int, long) starts at 2,
        // giving [long]. A local class constructor (Outer, String, captured int) with one
        // annotated parameter gives [String]. Without the attribute, everything after the front
        // parameters is kept.
        return Arrays.copyOfRange(parameterTypes, from,
                attr == null ? parameterTypes.length : Math.min(parameterTypes.length, from + attr.numParameters()));
    }

    /**
     * @param paramIndex the index as the source counts it (zero base)
     */
    public static CtClass getParameterType(final CtBehavior ctBehavior, final int paramIndex) {
        return getParameterTypesWithoutContextParameter(ctBehavior)[paramIndex];
    }

    /**
     * @param paramIndex the index as the source counts it (zero base)
     * @return the identifier of the parameter's value in javassist's source, like "$1"
     */
    public static String toParamValueIdentifier(final CtBehavior ctBehavior, final int paramIndex) {
        // $1 is the first parameter in the class file, so the front parameters are skipped. For
        // example, source index 0 of an enum constructor is "$3".
        return "$" + (getContextParameterCount(ctBehavior) + paramIndex + 1);
    }

    /**
     * javac writes the parameter annotations as the source counts the parameters, without those it adds in front:
     * the name and ordinal of an enum's constructor, the outer instance of an inner class's constructor (a member
     * class that is not static, or a local or anonymous class that is not declared in a static method).
     */
    private static int getContextParameterCount(final CtBehavior ctBehavior) {
        // Only constructors receive parameters in front.
        if (!(ctBehavior instanceof CtConstructor)) {
            return 0;
        }
        final CtClass ctClass = ctBehavior.getDeclaringClass();
        if (ctClass.isEnum()) {
            return 2;
        }
        try {
            final CtClass outerClass = ctClass.getDeclaringClass();
            // A top-level or static nested class has no outer instance.
            if (outerClass == null || Modifier.isStatic(ctClass.getModifiers())) {
                return 0;
            }
            final CtBehavior enclosingBehavior = ctClass.getEnclosingBehavior();
            if (enclosingBehavior != null) {
                // A local or anonymous class in a static method has no outer instance.
                return Modifier.isStatic(enclosingBehavior.getModifiers()) ? 0 : 1;
            }
            // a member class, or a local or anonymous class declared in an initializer
            final CtClass[] parameterTypes = getParameterTypes(ctBehavior);
            // Decided by whether the first parameter's type is the outer class. For example,
            // Inner(Outer, int) gives 1.
            return parameterTypes.length > 0 && parameterTypes[0].getName().equals(outerClass.getName()) ? 1 : 0;
        } catch (final NotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the parameter names from the local variable table, as the source counts the parameters
     * @throws NoAvailableParameterNameInfoException if the class file has no local variable table
     */
    public static String[] getParameterNames(final CtBehavior ctBehavior) throws NoAvailableParameterNameInfoException {
        // An abstract or native behavior has no code attribute, so it has no local variable table
        // either.
        final CodeAttribute code = ctBehavior.getMethodInfo2().getCodeAttribute();
        final LocalVariableAttribute table =
                code == null ? null : (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
        if (table == null) {
            throw new NoAvailableParameterNameInfoException(ctBehavior);
        }
        final CtClass[] parameterTypes = getParameterTypesWithoutContextParameter(ctBehavior);
        final String[] names = new String[parameterTypes.length];
        // the parameters that javac adds in front (an outer instance, an enum's name and ordinal) take a slot each
        int slot = (Modifier.isStatic(ctBehavior.getModifiers()) ? 0 : 1) + getContextParameterCount(ctBehavior);
        for (int i = 0; i < parameterTypes.length; i++) {
            names[i] = getParameterName(ctBehavior, table, slot);
            slot += parameterTypes[i] == CtClass.longType || parameterTypes[i] == CtClass.doubleType ? 2 : 1;
        }
        return names;
    }

    private static String getParameterName(final CtBehavior ctBehavior, final LocalVariableAttribute table,
            final int slot) throws NoAvailableParameterNameInfoException {
        for (int i = 0; i < table.tableLength(); i++) {
            // Only an entry live from offset 0 is a parameter, so a later local reusing the slot
            // is skipped. One missing name makes all the names unavailable.
            if (table.index(i) == slot && table.startPc(i) == 0) {
                return table.variableName(i);
            }
        }
        throw new NoAvailableParameterNameInfoException(ctBehavior);
    }

    /**
     * @param paramIndex the index as the source counts it (zero base)
     */
    public static String getParameterName(final CtBehavior ctBehavior, final int paramIndex)
            throws NoAvailableParameterNameInfoException {
        return getParameterNames(ctBehavior)[paramIndex];
    }

    /**
     * @param paramIndex the index as the source counts it (zero base)
     * @return the annotations of the parameter, none if it has none
     */
    public static Annotation[] getParameterAnnotations(final CtBehavior ctBehavior, final int paramIndex) {
        final ParameterAnnotationsAttribute attr = toParameterAnnotationsAttribute(ctBehavior);
        // An index beyond the attribute, or a missing attribute, gives no annotations rather than
        // an exception. This covers trailing captured variables, for example.
        if (attr == null || attr.numParameters() <= paramIndex) {
            return new Annotation[0];
        }
        return attr.getAnnotations()[paramIndex];
    }

    /**
     * @return the runtime-visible parameter annotations, or null
     */
    public static ParameterAnnotationsAttribute toParameterAnnotationsAttribute(final CtBehavior ctBehavior) {
        return (ParameterAnnotationsAttribute) ctBehavior.getMethodInfo2()
                .getAttribute(ParameterAnnotationsAttribute.visibleTag);
    }

    //
    // annotations, return values and line numbers
    //

    /**
     * @return the runtime-visible annotations of the class, or null
     */
    public static AnnotationsAttribute toAnnotationsAttribute(final CtClass ctClass) {
        return (AnnotationsAttribute) ctClass.getClassFile2().getAttribute(AnnotationsAttribute.visibleTag);
    }

    /**
     * @return the runtime-visible annotations of the behavior, or null
     */
    public static AnnotationsAttribute toAnnotationsAttribute(final CtBehavior ctBehavior) {
        return (AnnotationsAttribute) ctBehavior.getMethodInfo2().getAttribute(AnnotationsAttribute.visibleTag);
    }

    /**
     * @return the runtime-visible annotations of the behavior, none if it has none
     */
    public static Annotation[] getAnnotations(final CtBehavior ctBehavior) {
        final AnnotationsAttribute attr = toAnnotationsAttribute(ctBehavior);
        return attr == null ? new Annotation[0] : attr.getAnnotations();
    }

    public static CtClass getReturnType(final CtMethod ctMethod) {
        try {
            return ctMethod.getReturnType();
        } catch (final NotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the line number of the behavior's first line
     * @throws LineNumberNotAvailableException if the class file has no line numbers
     */
    public static int getLineNumber(final CtBehavior ctBehavior) throws LineNumberNotAvailableException {
        // This is the line of bytecode offset 0. A negative value means the class file has no line
        // number for it.
        final int lineNumber = ctBehavior.getMethodInfo2().getLineNumber(0);
        if (lineNumber < 0) {
            throw new LineNumberNotAvailableException();
        }
        return lineNumber;
    }

    //
    // modifiers and types
    //

    public static boolean isAbstract(final CtBehavior ctBehavior) {
        return Modifier.isAbstract(ctBehavior.getModifiers());
    }

    public static boolean isPrivate(final CtBehavior ctBehavior) {
        return Modifier.isPrivate(ctBehavior.getModifiers());
    }

    public static boolean isPrimitive(final CtClass type) {
        return type.isPrimitive();
    }

    /**
     * @return whether the type is byte, short, int, long, float or double
     */
    public static boolean isPrimitiveNumber(final CtClass type) {
        return isPrimitiveByte(type) || isPrimitiveShort(type) || isPrimitiveInt(type) || isPrimitiveLong(type)
                || isPrimitiveFloat(type) || isPrimitiveDouble(type);
    }

    public static boolean isPrimitiveByte(final CtClass type) {
        // Primitive CtClass values are shared singletons, so identity is the test.
        return type == CtClass.byteType;
    }

    public static boolean isPrimitiveShort(final CtClass type) {
        return type == CtClass.shortType;
    }

    public static boolean isPrimitiveInt(final CtClass type) {
        return type == CtClass.intType;
    }

    public static boolean isPrimitiveLong(final CtClass type) {
        return type == CtClass.longType;
    }

    public static boolean isPrimitiveFloat(final CtClass type) {
        return type == CtClass.floatType;
    }

    public static boolean isPrimitiveDouble(final CtClass type) {
        return type == CtClass.doubleType;
    }

    public static boolean isByte(final CtClass type) {
        // Compared by name, so only the boxed type matches, never the primitive, and no pool
        // lookup is needed.
        return Byte.class.getName().equals(type.getName());
    }

    public static boolean isShort(final CtClass type) {
        return Short.class.getName().equals(type.getName());
    }

    public static boolean isInteger(final CtClass type) {
        return Integer.class.getName().equals(type.getName());
    }

    public static boolean isLong(final CtClass type) {
        return Long.class.getName().equals(type.getName());
    }

    public static boolean isFloat(final CtClass type) {
        return Float.class.getName().equals(type.getName());
    }

    public static boolean isDouble(final CtClass type) {
        return Double.class.getName().equals(type.getName());
    }

    public static boolean isBigInteger(final CtClass type) {
        return java.math.BigInteger.class.getName().equals(type.getName());
    }

    public static boolean isBigDecimal(final CtClass type) {
        return java.math.BigDecimal.class.getName().equals(type.getName());
    }

    public static boolean isAtomicInteger(final CtClass type) {
        return java.util.concurrent.atomic.AtomicInteger.class.getName().equals(type.getName());
    }

    public static boolean isAtomicLong(final CtClass type) {
        return java.util.concurrent.atomic.AtomicLong.class.getName().equals(type.getName());
    }

    /**
     * @return whether the type is CharSequence or one of its subtypes
     */
    public static boolean isAssignableToCharSequence(final CtClass type) {
        return isAssignableTo(type, CharSequence.class.getName());
    }

    /**
     * @return whether the type is Collection or one of its subtypes
     */
    public static boolean isAssignableToCollection(final CtClass type) {
        return isAssignableTo(type, java.util.Collection.class.getName());
    }

    private static boolean isAssignableTo(final CtClass type, final String superTypeName) {
        // A primitive is never a subtype of a reference type, and checking first avoids a pool
        // lookup.
        if (type.isPrimitive()) {
            return false;
        }
        try {
            // The super type must be in the pool, or an IllegalStateException is thrown.
            return type.subtypeOf(type.getClassPool().get(superTypeName));
        } catch (final NotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
