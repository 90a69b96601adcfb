/*
 * Package-private interface that declares no methods at all.
 */
package cn.domob.data;

interface CacheListener {
}
