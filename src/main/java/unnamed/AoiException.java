/*
 * Checked exception carrying a ResultCode; built from a code it takes the code's message text,
 * otherwise its code stays _999.
 */
package unnamed;

public class AoiException extends Exception
{
    com.synolor.gegw.aoi.protocol.ResultCode code = com.synolor.gegw.aoi.protocol.ResultCode._999;

    public AoiException(final String detailMessage)
    {
        super(detailMessage);
    }

    public AoiException(final com.synolor.gegw.aoi.protocol.ResultCode code)
    {
        this(code.getMessage());
        this.code = code;
    }

    public final com.synolor.gegw.aoi.protocol.ResultCode getCode()
    {
        return this.code;
    }
}
