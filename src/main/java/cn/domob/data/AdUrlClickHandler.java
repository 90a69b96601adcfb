/*
 * Routes every URL the wall WebView hands to its click handler into AdContainer.loadAdUrl.
 */
package cn.domob.data;

final class AdUrlClickHandler implements UrlClickHandler {
	final AdContainer owner;
	
	AdUrlClickHandler(AdContainer container) {
		this.owner = container;
	}
	
	@Override
	public final void handleUrl(String url) {
		owner.loadAdUrl(url);
	}
}
