/*
 * A CharSequence stub whose answers never vary: the zero char, length 10, null subsequence.
 */
package jp.dorlalix.assertion.sample;

/**
 * ダミークラスです。
 *
 */
public class Dummy implements CharSequence
{

    @Override
    public char charAt(int index)
    {
        return 0;
    }

    @Override
    public int length()
    {
        return 10;
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return null;
    }

}
