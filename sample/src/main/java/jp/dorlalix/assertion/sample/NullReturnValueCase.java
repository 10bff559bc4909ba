/*
 * Reads the getter on a fresh bean whose field is still null, so it throws.
 */
package jp.dorlalix.assertion.sample;

/**
 * 結果として null が返ってくる場合のサンプルです。
 *
 */
public class NullReturnValueCase
{
    public static void main(String[] args)
    {
        SampleBean bean = new SampleBean();
        bean.getParameter(); // バリデーションにより IllegalStateExceptionが発生する。
    }
}
