/*
 * Formats and parses timestamps in the pattern yyyyMMddHHmmss.SSS through one shared
 * SimpleDateFormat. A single static lock guards every use, because SimpleDateFormat keeps mutable
 * state and is not thread-safe. Parse errors surface as an AoiStatusException with result code
 * _407 instead of a ParseException.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AOI 时间工具类
 */
public final class AoiTimeUtil
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

    private final static SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");

    private static ReentrantLock shortDateFormatLock = new ReentrantLock();
    private static ReentrantLock longDateFormatLock = new ReentrantLock();

    private static ReentrantLock lock = new ReentrantLock();

    public static long parseTime(final String str) throws AoiStatusException
    {
        try
        {
            AoiTimeUtil.lock.lock();
            // The result is epoch milliseconds read in the JVM default time zone, because the
            // format sets no zone of its own.
            return AoiTimeUtil.dateFormat.parse(str).getTime();
        }
        catch (final ParseException e)
        {
            throw new AoiStatusException(com.synolor.gegw.aoi.protocol.ResultCode._407);
        }
        finally
        {
            AoiTimeUtil.lock.unlock();
        }
    }

    public static String formatTime(final Date date)
    {
        AoiTimeUtil.lock.lock();
        final String s = AoiTimeUtil.dateFormat.format(date);
        AoiTimeUtil.lock.unlock();
        return s;
    }
}
