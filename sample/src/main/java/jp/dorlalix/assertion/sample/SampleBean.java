/*
 * Holds one string behind null checks on both sides: the setter rejects null with
 * IllegalArgumentException before storing, and the getter throws IllegalStateException while
 * nothing has been set.
 */
package jp.dorlalix.assertion.sample;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.constraints.Woven;

/**
 * サンプルのビーンクラスです。
 *
 */
@Woven
public class SampleBean
{
    private String parameter = null;

    /**
     * @param param 値は null を許容しない。
     */
    public void setParameter(@NotNull String param)
    {
        if (param == null) {
            throw new IllegalArgumentException("null must not be used as a parameter \"param\"(index=0) of jp.dorlalix.assertion.sample.SampleBean.setParameter(java.lang.String).");
        }
        this.parameter = param;
    }

    /**
     * @return 値は null を許容しない。
     */
    @NotNull
    public String getParameter()
    {
        // Copying the field into a local makes the value checked the same value returned.
        String parameter = this.parameter;
        if (parameter == null) {
            throw new IllegalStateException("jp.dorlalix.assertion.sample.SampleBean.getParameter() is not supposed to return null.");
        }
        return parameter;
    }

}
