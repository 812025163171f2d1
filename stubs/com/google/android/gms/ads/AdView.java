/* Stand-in for the AdMob SDK's AdView: no ad is fetched, nothing touches the network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/** An empty banner takes the banner's size. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}

	/**
	 * This stub drops the ad unit ID; the real AdView keeps it for its ad requests.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	/** Reports a loaded empty banner to the listener, once the view is on screen. */
	public void loadAd(AdRequest adRequest) {
		post(new Runnable() {
				public void run() {
					if (adListener != null) {
						adListener.onAdLoaded();
					}
				}
			});
	}
}
