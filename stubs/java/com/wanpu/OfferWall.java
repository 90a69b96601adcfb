/*
 * Stand-in for the Wanpu offer wall behind MZRun.showOffers(). The real wall is an ad service
 * that is not here: this one only shows a dialog saying that it has no offers.
 */
package com.wanpu;

import android.app.Activity;
import android.app.AlertDialog;

public final class OfferWall {
	private OfferWall() {
	}

	public static AlertDialog show(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle("万普积分墙")
				.setMessage("stand-in: no offers").setPositiveButton("OK", null).show();
	}
}
