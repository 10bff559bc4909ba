/*
 * Weaves constraint checks into classes as the JVM first loads them. premain registers one Agent
 * as a transformer, and the JVM then calls transform for each class. A first load goes to the
 * shared Weaver. Redefinitions, and classes the weaver rejects as needing nothing, keep their
 * bytes. Weaver errors are printed and rethrown as IllegalClassFormatException.
 */
package jp.dorlalix.assertion.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverImpl;

public class Agent implements ClassFileTransformer {

    /**
     * A single weaver, built with an empty argument array, serves every transform call.
     */
    private static final Weaver weaver = new WeaverImpl(new String[0]);

    public static void premain(String agentArgs, @NotNull Instrumentation instrumentation) {
        instrumentation.addTransformer(new Agent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, @NotNull byte[] classfileBuffer) throws IllegalClassFormatException {

        try {
            if (!isClassLoading(classBeingRedefined)) {
                // Returning null tells the JVM to keep the class bytes unchanged.
                return null;
            }

            return weaver.weave(classfileBuffer);
        } catch (NoWeavingNeededException e) {
            return classfileBuffer;
        } catch (IllegalUseOfConstraintAnnotationException e) {
            System.err.println(e.getDetailedDescription());
            // The JVM treats an exception thrown from a transformer the same as returning null, so
            // the class still loads unwoven.
            throw new IllegalClassFormatException(e.getDetailedDescription());
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IllegalClassFormatException(e.getMessage());
        }

    }

    private boolean isClassLoading(final Class<?> classBeingRedefined) {
        // The JVM passes null here only on a first load, not on a redefinition or
        // retransformation.
        return classBeingRedefined == null;
    }

}
