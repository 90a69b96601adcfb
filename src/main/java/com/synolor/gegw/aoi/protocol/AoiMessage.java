/*
 * Contract that every protocol message here follows: parseParams fills fields from a parsed header
 * map, validate checks them, and toBytes renders the header text.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public interface AoiMessage {

    MessageType getType();

    void setSeq(int seq);

    void parseParams(Map params) throws AoiMessageException, AoiStatusException;

    void setVersion(String version);

    byte[] toBytes() throws AoiStatusException;

    void validate() throws AoiStatusException;

    int getSeq();

    String getVersion();

    RSP asResponse();
}
