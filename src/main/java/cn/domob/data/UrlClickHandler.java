/*
 * Receives the link URLs that PageWebViewClient intercepts from the ad page.
 */
package cn.domob.data;

interface UrlClickHandler {
    void handleUrl(String url);
}
