package cn.domob.data;

final class ReportCallback2 implements UrlClickHandler {
	final AdContainer owner;
	
	ReportCallback2(AdContainer browser) {
		this.owner = browser;
	}
	
	@Override
	public final void handleUrl(String url) {
		owner.loadAdUrl(url);
	}
}
