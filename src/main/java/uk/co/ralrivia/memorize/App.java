/*
 * Application object that lazily creates shared state on first use: one banner AdView reused by
 * every screen, one RecallManager and one cached typeface. loadAd builds and requests the ad on
 * its first call. On every call it moves that same view into the given container and pads the main
 * layout so content clears the banner. The base context is stored in onCreate, which Android runs
 * before any activity, so the getters can use it.
 */
package uk.co.ralrivia.memorize;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class App extends Application{

    private Context context;
    /**
     * It starts as true, so the first layout is padded before the first load result arrives; the
     * ad listener keeps it current after that.
     */
    private boolean adLoaded = true;
    private Float scale;
    private RelativeLayout.LayoutParams adLayoutParams;
    AdView adView;
    Typeface font;
    RecallManager recallManager;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this.getBaseContext();

    }


    public void loadAd(RelativeLayout layAd, ViewGroup mainLayout){

        if(adView == null){

            MobileAds.initialize(this.getApplicationContext(), getString(R.string.admob_app_id));

            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getString(R.string.ad_real_unit_id));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adLoaded = false;
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            adView.loadAd(adRequest);
            adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adView.setLayoutParams(adLayoutParams);

        }

        // A view can have only one parent, and addView throws if it still has one, so the shared
        // ad is first detached from the previous screen's container.
        if(adView.getParent() != null){
            ViewGroup tempVg = (ViewGroup) adView.getParent();
            tempVg.removeView(adView);
        }

        // Bottom padding is 0 after a failed load and 50 dp otherwise, which leaves room for the
        // 50 dp tall banner.
        if(!adLoaded){
            mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), mainLayout.getPaddingRight(), 0);
        }
        else{
            mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), mainLayout.getPaddingRight(), dpToPx(50));
        }
        layAd.addView(adView);

    }

    public RecallManager getRecallManager(){
        if(recallManager == null){
            recallManager = new RecallManager(this.context);
        }
        return recallManager;
    }

    public Typeface getFont(){
        if(font == null){
            font = Utils.getFont(this.context);
        }
        return font;
    }

    /**
     * Replaces the cached typeface so later getFont calls return the newly chosen one; views
     * already styled keep the old typeface.
     */
    public void notifyFontChanged(){
        font = Utils.getFont(this.getBaseContext());
    }

    private int dpToPx(int dp){
        if(scale == null){
            scale = this.getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 50 dp gives 75.5
        // and becomes 75; at density 2.0 it gives 100.5 and becomes 100.
        return (int) (dp * scale + 0.5f);
    }
}
