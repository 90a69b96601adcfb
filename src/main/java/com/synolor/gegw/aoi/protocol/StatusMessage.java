/*
 * Message that can be given a result code through setStatus.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * status message
 */
public interface StatusMessage extends AoiMessage {

    void setStatus(ResultCode status);
}
