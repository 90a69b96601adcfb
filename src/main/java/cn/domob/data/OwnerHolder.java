package cn.domob.data;

public class OwnerHolder {
	final OfferWallRequester requester;
	
	public OwnerHolder(OfferWallRequester requester){
		this.requester = requester;
	}
}
