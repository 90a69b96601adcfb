/*
 * Checked exception type that adds no fields or methods of its own.
 */
package cn.domob.data;

final class CacheException extends Exception {
}
