package unnamed;

import java.text.SimpleDateFormat;

public final class DateFormatHolder
{
    public static SimpleDateFormat timestampFormat;

    static
    {
        // Runs the private constructor once at class load, which sets timestampFormat.
        new DateFormatHolder();
    }

    private DateFormatHolder()
    {
        // hh is the 12-hour field (01-12), and the pattern has no AM/PM marker.
        timestampFormat = new SimpleDateFormat("yyyyMMddhhmmss");
    }
}
