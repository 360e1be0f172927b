/*
 * Shows the about screen: onCreate sets the layout and action bar, loads a banner ad through
 * Utils, reads the installed version name from the package manager and fills a list with version,
 * EULA and privacy-policy rows through AboutAdapter. The adLoaded flag links the lifecycle
 * methods: onCreate sets it, onStop clears it, and onStart reloads the ad only when it is clear,
 * so the first start after creation does not load the ad a second time.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class AboutActivity extends AppCompatActivity {

    private Typeface font;
    private Context context;
    private TextView versionText;
    private TextView fontText;
    private App app;
    private String version;
    private AdView adView;
    private boolean adLoaded;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Utils.formatSubactivityActionbar(this, R.string.about);
        this.context = this.getBaseContext();

        //gets app object and loads the ad
        this.app = ((App) this.getApplication());
        Utils.loadAd(this, app);
        adLoaded = true;

        ListView list = (ListView) findViewById(R.id.about_list);
        ArrayList<AboutItem> items = new ArrayList<AboutItem>();

        // If the package lookup throws, the stack trace is printed, version stays null and the
        // list is still built with that value.
        try {
           PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        items.add(new AboutItem(getString(R.string.version), version));
        // The EULA and privacy rows carry flags that AboutAdapter uses to open the matching text
        // dialog on tap; their value joins the version and the click-to-read string in the form
        // v%s (%s).
        items.add(new AboutItem(getString(R.string.eula), String.format("v%s (%s)", version, getString(R.string.click_to_read)), AboutItem.FLAG_EULA));
        items.add(new AboutItem(getString(R.string.privacy_policy), String.format("v%s (%s)", version, getString(R.string.click_to_read)), AboutItem.FLAG_PRIVACY_POLICY));
        AboutAdapter adapter = new AboutAdapter(this, items, app.getFont());
        list.setAdapter(adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        adLoaded = false;}

    @Override
    protected void onStart() {
        super.onStart();
        if(!adLoaded){
            Utils.loadAd(this);
        }
    }

}
