/*
 * Passes null to the setter, whose check throws before any field is assigned.
 */
package jp.dorlalix.assertion.sample;

/**
 * 引数に null を設定した場合のサンプルです。
 */
public class NullParamCase
{
    public static void main(String[] args)
    {
        SampleBean bean = new SampleBean();
        bean.setParameter(null); // バリデーションにより IllegalArgumentExceptionが発生する。
    }
}
