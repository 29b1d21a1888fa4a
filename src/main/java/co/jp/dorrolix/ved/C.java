/*
 * Static helpers with empty bodies: l, the log call used throughout, and the other void methods do
 * nothing, and the String methods return an empty string.
 */
package co.jp.dorrolix.ved;

public class C {

    public static final String Num()
    {
        return "";
    }

    public static final void beep()
    {
    }

    public static final String getTag()
    {
        return "";
    }

    public static final void h(final Byte[] bytes, final int numBytes)
    {
    }

    public static final void hb(final byte[] bytes, final int numBytes)
    {
    }

    public static final void l(final String ss )
    {
    }

    public static final void ls()
    {
    }

    public static final void s( final String ss, final int ix )
    {
    }
}
