/*
 * Holds a shared yyyyMMddHHmmss formatter (fourteen digits, no separators) that is assigned once,
 * when the class initializes.
 */
package unnamed;

import java.text.SimpleDateFormat;

public final class DateFormatHolder
{
    public static SimpleDateFormat timestampFormat;

    static
    {
        // The throwaway instance exists only so the private constructor assigns the static field.
        new DateFormatHolder();
    }

    private DateFormatHolder()
    {
        // HH is the 24-hour field (00-23).
        timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    }
}
