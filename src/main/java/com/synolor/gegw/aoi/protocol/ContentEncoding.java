/*
 * Lists the body encodings that a message can declare.
 */
package com.synolor.gegw.aoi.protocol;

public enum ContentEncoding {

	gzip,

	identity;
}
