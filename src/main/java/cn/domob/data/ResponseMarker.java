/*
 * Declares no members, so a type that implements it gains no methods.
 */
package cn.domob.data;

public interface ResponseMarker {
}
