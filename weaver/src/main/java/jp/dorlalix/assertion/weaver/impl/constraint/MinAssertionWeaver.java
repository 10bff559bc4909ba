/*
 * Binds Min to the number comparison with "<", so a value below the threshold fails and the
 * message says "less".
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import jp.dorlalix.assertion.constraints.Min;

public class MinAssertionWeaver extends AbstractNumberComparingAssertionWeaver {

    private static final String COMPARATOR = "<";
    private static final String COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS = "less";

    public MinAssertionWeaver() {
        super(Min.class, COMPARATOR, COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS);
    }

}
