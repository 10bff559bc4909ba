/*
 * Sets a non-null value before reading, so neither null check in SampleBean throws.
 */
package jp.dorlalix.assertion.sample;

/**
 * 正常系のサンプルです。
 *
 */
public class NormalCase
{
    public static void main(String[] args)
    {
        SampleBean bean = new SampleBean();
        bean.setParameter("param");
        bean.getParameter();
    }

}
