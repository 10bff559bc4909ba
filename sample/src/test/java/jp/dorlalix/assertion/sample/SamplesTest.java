/*
 * Runs the three sample programs. The normal case must end quietly, while the null-parameter and
 * null-return cases must end in the exact exception types and messages that the woven checks
 * produce.
 */
package jp.dorlalix.assertion.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SamplesTest {

    @Test
    public void samplesEndAsSampleBeanSays() {
        NormalCase.main(new String[0]);
        // The expected text carries the parameter name, its source index and the full method
        // signature.
        assertEquals("null must not be used as a parameter \"param\"(index=0) of "
                + "jp.dorlalix.assertion.sample.SampleBean.setParameter(java.lang.String).",
                assertThrows(IllegalArgumentException.class, () -> NullParamCase.main(new String[0])).getMessage());
        assertEquals("jp.dorlalix.assertion.sample.SampleBean.getParameter() is not supposed to return null.",
                assertThrows(IllegalStateException.class, () -> NullReturnValueCase.main(new String[0])).getMessage());
    }
}
