/*
 * Binds Max to the number comparison with ">", so a value above the threshold fails and the
 * message says "greater".
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import jp.dorlalix.assertion.constraints.Max;

public class MaxAssertionWeaver extends AbstractNumberComparingAssertionWeaver {

    private static final String COMPARATOR = ">";
    private static final String COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS = "greater";

    public MaxAssertionWeaver() {
        super(Max.class, COMPARATOR, COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS);
    }

}
