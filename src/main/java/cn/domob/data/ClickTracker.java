/*
 * Interface with no methods, used as the type of BaseAdView's click tracker.
 */
package cn.domob.data;

interface ClickTracker {
}
