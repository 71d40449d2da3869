/*
 * Bridge methods that drive the Dorrara SDK from the Marmalade app. Init has to run first: it
 * creates the Dorrara instance with a zh-TW locale, configures and registers DorraraAgent, and
 * stores the interstitial and more-apps objects that ShowAd, HideAd and ShowMoreApps use, so
 * calling these earlier hits null fields. The payment and enter-code methods add or remove a
 * single banner in the loader activity's frame layout. Pause and resume calls are forwarded to
 * DorraraAgent.
 */
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.dorrara.android.Dorrara;
import com.dorrara.android.ad.BannerView;
import com.dorrara.android.ad.InterstitialAd;
import com.dorrara.android.ad.MoreApp;
import com.dorrara.android.cpi.DorraraAgent;

import java.util.Locale;

class s3eAndroidDorrara
{
	public void s3eAndroidDorrara_Init(final String appId, final String appKey, final String sponsorPayKey, final String playhavenKey, final String playhavenSecret, final String tapjoyKey, final String tapjoySecret)
	{
		// The locale is fixed here, whatever the device setting.
		Locale locale = new Locale("zh", "TW");
		this.mDorrara = new Dorrara(LoaderActivity.m_Activity, appId, appKey, locale);

		DorraraAgent.setSponsorPay(sponsorPayKey);
		DorraraAgent.setPlayhaven(playhavenKey, playhavenSecret);
		DorraraAgent.setTapjoy(tapjoyKey, tapjoySecret);

		DorraraAgent.register(LoaderAPI.getActivity());

		this.interstitial = mDorrara.getIntertitialAd();
		this.interstitial.setAuthShow(false);

		this.moreApp = mDorrara.getMoreApp();
		this.moreApp.setPlatForm(MoreApp.PLATFORM_GOOGLEPLAY);
	}
	public void s3eAndroidDorrara_ShowAd()
	{
		// Both showing and hiding go through the same call, differing only in the flag.
		this.interstitial.showAd(true);

	}
	public void s3eAndroidDorrara_HideAd()
	{
		this.interstitial.showAd(false);
	}
	public void s3eAndroidDorrara_ShowMoreApps()
	{
		this.moreApp.show();
	}
	public void s3eAndroidDorrara_ShowPaymentDialog(final String placement, final String extra)
	{
		// Removes the banner from the previous call first, so this class keeps at most one banner
		// in the frame. The placement becomes the new banner's game id.
		LoaderActivity.m_Activity.m_FrameLayout.removeView(bannerView);
		bannerView = new BannerView(LoaderActivity.m_Activity);
		bannerView.setGameId(placement);
		bannerView.loadAd();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		
        bannerView.setLayoutParams(params);

		LoaderActivity.m_Activity.m_FrameLayout.addView(bannerView);
	}

	public void s3eAndroidDorrara_ShowEnterCodeDialog(final String placement, final String extra)
	{
		// Only detaches the banner; the field still holds it, and the next payment call removes it
		// again before replacing it.
		LoaderActivity.m_Activity.m_FrameLayout.removeView(bannerView);
	}
	public void s3eAndroidDorrara_OnPause()
	{
		DorraraAgent.onPause(LoaderAPI.getActivity());

	}
	public void s3eAndroidDorrara_OnResume(final String dorraraApp)
	{
		DorraraAgent.onResume(LoaderAPI.getActivity(), dorraraApp);
	}
	
	public Dorrara mDorrara = null;
	public InterstitialAd interstitial = null;
	public MoreApp moreApp = null;
	public BannerView bannerView = null;
	

}
