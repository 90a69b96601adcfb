/*
 * Gateway response to an INFO command, reporting type IRSP; all parsing and serialization come
 * from AbstractAoigwRSP.
 */
package com.synolor.gegw.aoi.protocol;

public class AoigwInfoRSP extends AbstractAoigwRSP implements StatusMessage
{
    private MessageType messageType = MessageType.IRSP;
    
    public AoigwInfoRSP()
    {
    }
    
    public AoigwInfoRSP(RSP rsp)
    {
        super(rsp);
    }

    @Override
    public final MessageType getType()
    {
        return messageType;
    }
}
