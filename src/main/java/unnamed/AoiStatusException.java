/*
 * AoiException subclass that always takes an explicit ResultCode, so its code never falls back to
 * the _999 default.
 */
package unnamed;

public final class AoiStatusException extends AoiException
{
    public AoiStatusException(final com.synolor.gegw.aoi.protocol.ResultCode code)
    {
        super(code);
    }

    public AoiStatusException(final com.synolor.gegw.aoi.protocol.AoiMessage message, final com.synolor.gegw.aoi.protocol.ResultCode code)
    {
        super(code);
    }
}
