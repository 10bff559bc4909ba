package jp.dorlalix.assertion.weaver.api.core;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;

/**
 * Weaves the checks of the constraint annotations into a class file.
 */
public interface Weaver {

    /**
     * Weaves the checks of the constraint annotations found in a class file.
     *
     * @param classFileBytes the class file.
     * @return the class file bytes with the checks woven.
     * @throws NotClassFileException if the bytes are not a class file.
     * @throws NoWeavingNeededException if the class has no constraint annotation, or is already woven.
     * @throws IllegalUseOfConstraintAnnotationException if a constraint annotation is used where it does not fit.
     */
    byte[] weave(byte[] classFileBytes)
            throws NotClassFileException, NoWeavingNeededException, IllegalUseOfConstraintAnnotationException;
}
