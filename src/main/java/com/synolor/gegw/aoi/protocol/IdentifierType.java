/*
 * Lists the kinds of identifier that a client number can carry.
 */
package com.synolor.gegw.aoi.protocol;

public enum IdentifierType {

    LID, Number, TOKEN, APPID, Batch, Group

}
