/*
 * AoiException built only from a ResultCode, whose getMessage puts the code's getCode value and a
 * space in front of the code's own message text.
 */
package unnamed;

/**
 * AOI消息异常，消息文本以结果码开头
 */
public final class AoiMessageException extends AoiException
{
    public AoiMessageException(final com.synolor.gegw.aoi.protocol.AoiMessage message, final com.synolor.gegw.aoi.protocol.ResultCode code)
    {
        // Both constructors go through the code constructor, so the code never stays at the _999
        // default.
        super(code);
    }

    public AoiMessageException(final com.synolor.gegw.aoi.protocol.ResultCode code)
    {
        super(code);
    }

    @Override
    public final String getMessage()
    {
        return new StringBuilder().append(this.code.getCode()).append(" ").append(super.getMessage()).toString();
    }
}
