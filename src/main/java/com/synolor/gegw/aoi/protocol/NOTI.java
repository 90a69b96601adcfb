/*
 * Adds the NOTI-specific headers to the shared NotiPostBase message: the source service provider,
 * its name, an optional task id, cache and timing settings, and push type and property.
 * parseParams relies on the base parser having already set transMode, because the cache headers
 * are only required and read in mode 1. The base toBytes calls appendExtras between NeedACK and
 * Content-Length. validate layers NOTI's addressing rules on top of the base checks.
 */
package com.synolor.gegw.aoi.protocol;

import java.io.Serializable;
import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class NOTI extends NotiPostBase implements Serializable
{
    private MessageType messageType = MessageType.NOTI;

    private String srcSp;

    private String spName;

    /**
     * -1 marks an unset expiry; ExpireTime is written only when caching is on and the value is
     * positive.
     */
    protected long expireTime = -1;

    protected boolean needCache;

    private String taskId;
    
    /**
     * -1 means no Timing header; pushType 0 and a null pushProperty likewise suppress their
     * headers.
     */
    protected int timing = -1;
    
    private int pushType;
    
    private String pushProperty;

    @Override
    public final MessageType getType()
    {
        return messageType;
    }

    @Override
    public final void appendExtras(StringBuilder temp)
    {
        // On output srcSp gets an "SPID=" prefix and spName an "SPName=" prefix, which parseParams
        // strips again by taking the text after the first '='.
        appendField(temp, "SrcSP", "SPID=" + srcSp); //$NON-NLS-1$ //$NON-NLS-2$
        if (spName != null)
            appendField(temp, "SPName", "SPName=" + spName);//$NON-NLS-1$ //$NON-NLS-2$ 
        // The task id is emitted only for Batch or Group destinations. destination is non-null
        // here because toBytes validates before calling this method.
        if (taskId != null
                && (destination.getType() == IdentifierType.Batch || destination.getType() == IdentifierType.Group))
        {
            appendField(temp, "TaskId", "TASKID=" + taskId);//$NON-NLS-1$ //$NON-NLS-2$
        }
        if (transMode == 1)
        {
            appendField(temp, "NeedCache", needCache ? "YES" : "NO");//$NON-NLS-1$ //$NON-NLS-2$ 
            if (needCache && expireTime > 0)
            {
                appendField(temp, "ExpireTime", String.valueOf(expireTime));//$NON-NLS-1$
            }
            if (timing != -1)
            {
                appendField(temp, "Timing", timing);//$NON-NLS-1$
            }
        }
        if(pushType != 0){
            appendField(temp, "PushType", pushType);//$NON-NLS-1$
        }
        
        if(pushProperty != null){
            appendField(temp, "PushProperty", pushProperty);//$NON-NLS-1$
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException
    {
        super.parseParams(params);
        String temp = (String) params.get("SrcSP"); //$NON-NLS-1$
        if (temp != null)
        {
            // Values may arrive as "KEY=value" or bare: "SPID=abc" yields "abc", while a value
            // starting with '=' is kept whole.
            if (temp.indexOf("=") > 0) //$NON-NLS-1$
                srcSp = temp.substring(temp.indexOf("=") + 1); //$NON-NLS-1$
            else
                srcSp = temp;
        }
        temp = (String) params.get("SPName"); //$NON-NLS-1$
        if (temp != null)
        {
            if (temp.indexOf("=") > 0) //$NON-NLS-1$
                spName = temp.substring(temp.indexOf("=") + 1); //$NON-NLS-1$
            else
                spName = temp;
        }
        if (transMode == 1)
        {
            // In mode 1 NeedACK must be present even though the base class already parsed it, and
            // NeedCache must be YES or NO as parseYesNo accepts them.
            String needAck = (String) params.get("NeedACK"); //$NON-NLS-1$
            if (needAck == null)
                throw new AoiMessageException(this,
                        ResultCode.AOP_HEADER_FORMAT_ERROR_401);
            String needCache = (String) params.get("NeedCache"); //$NON-NLS-1$
            if (needCache == null)
                throw new AoiMessageException(this,
                        ResultCode.AOP_HEADER_FORMAT_ERROR_401);
            this.needCache = parseYesNo(needCache);
            temp = (String) params.get("ExpireTime"); //$NON-NLS-1$
            if (temp != null)
                this.expireTime = Long.parseLong(temp);
        }
        temp = (String) params.get("TaskId"); //$NON-NLS-1$
        if (temp != null)
        {
            if (temp.indexOf("=") > 0) //$NON-NLS-1$
                this.taskId = temp.substring(temp.indexOf("=") + 1); //$NON-NLS-1$
            else
                this.taskId = temp;
        }
        temp = (String) params.get("Timing"); //$NON-NLS-1$
        if(temp != null)
        {
            timing = Integer.parseInt(temp);
        }
        temp = (String) params.get("PushType"); //$NON-NLS-1$
        if(temp != null)
        {
            pushType = Integer.parseInt(temp);
        }
        temp = (String) params.get("PushProperty"); //$NON-NLS-1$
        if(temp != null)
        {
            pushProperty = temp;
        }
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        super.validate();
        if (srcSp == null)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        // super.validate has already ensured both ends are non-null. The sender must be an APPID
        // and the receiver must not be, else the message fails with AOP_KEYWORD_ERROR.
        if (destination.getType() == IdentifierType.APPID
                || source.getType() != IdentifierType.APPID
                || transMode < 0 || transMode > 1)
            throw new AoiStatusException(ResultCode.AOP_KEYWORD_ERROR);
    }
    
    @Override
    public Object clone()
    {
        // The copy shares the content array and the ClientNumber objects with the original rather
        // than duplicating them.
        NOTI noti = new NOTI();
        noti.setContent(this.getContent());
        noti.setContentEncoding(this.getContentEncoding());
        noti.setContentLength(this.getContentLength());
        noti.setDestination(this.getDestination());
        noti.setDstAppId(this.getDstAppId());
        noti.expireTime = this.expireTime;
        noti.setSeq(this.getSeq());
        noti.setMsgId(this.getMsgId());
        noti.setNeedAck(this.isNeedAck());
        noti.needCache = this.needCache;
        noti.spName = this.spName;
        noti.setSource(this.getSource());
        noti.srcSp = this.srcSp;
        noti.taskId = this.taskId;
        noti.timing = this.timing;
        noti.setTransMode(this.getTransMode());
        noti.pushType = this.pushType;
        noti.pushProperty = this.pushProperty;
        return noti;
    }

    public final String getSrcSp()
    {
        return srcSp;
    }

    public final String getSpName()
    {
        return spName;
    }

    public final int getTiming()
    {
        return timing;
    }

    public final int getPushType()
    {
        return pushType;
    }

    public final String getPushProperty()
    {
        return pushProperty;
    }
}
