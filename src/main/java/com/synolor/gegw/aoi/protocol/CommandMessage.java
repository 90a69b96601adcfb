/*
 * Marker type for command messages that adds no methods.
 */
package com.synolor.gegw.aoi.protocol;

public interface CommandMessage extends AoiMessage {

}
