package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;

/**
 * this class displays various settings in a listview.
 *
 */
public class SettingsActivity extends AppCompatActivity implements DialogInterface.OnDismissListener,
        SettingsAdapter.SettingsAdapterCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /** holds a reference to the google api client used in connecting with google drive api. */
    private GoogleApiClient googleApiClient;

    /**
     * holds the base context, used for preferences, toasts and backup scheduling.
     */
    private Context context;

    /** holds a reference to this application, mainly used for getting the font associated with the application. */
    private App app;
    private ListView settingsList;
    private ArrayList<Setting> settings;
    private SettingsAdapter adapter;
    private SharedPreferences.Editor settingsSPEditor;
    private AlertDialog driveAd;
    /**
     * onCreate already loads the ad, so the first onStart skips it. onStop clears the flag, so a
     * restart loads it again.
     */
    private boolean adLoaded = false;

    /** request code value for resolving any errors via google api client. */
    private static final int REQUEST_CODE_RESOLUTION = 3;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.app = (App) getApplication();
        this.context = getBaseContext();
        Utils.loadAd(this, app);
        this.adLoaded = true;

        this.settingsSPEditor = Utils.getSettingsSP(context).edit();

        Utils.formatSubactivityActionbar(this, R.string.settings);

        this.settings = new ArrayList<>();

        // the ids are the preference keys SettingsAdapter uses. Checkbox defaults must be Boolean
        // because the adapter casts them.
        this.settings.add(new Setting("sound", getString(R.string.sound), false, R.layout.setting_checkbox));
        this.settings.add(new Setting("notificationvibrate", getString(R.string.notification_vibrate), false,
                    R.layout.setting_checkbox));
        // the Color.CYAN default matches the fallback SettingsAdapter uses when the key is unset.
        this.settings.add(new Setting("notificationledcolor", getString(R.string.notification_led_color),
                    Color.CYAN, R.layout.setting_dialog));
        this.settings.add(new Setting("font", getString(R.string.font), "default", R.layout.setting_dialog));
        this.settings.add(new Setting("drive_backups", getString(R.string.backup_to_drive), false, R.layout.setting_checkbox));


        this.adapter = new SettingsAdapter(this, this.settings, this.app.getFont());
        this.adapter.setCallback(this);

        this.settingsList = (ListView) this.findViewById(R.id.settings_list_view);
        this.settingsList.setAdapter(this.adapter);
    }

    @Override
    public void launchColorDialog(final int color) {
        DialogFragment chooseColorDialog = ChooseColorDialog.newInstance(color);
        FragmentManager fm = getSupportFragmentManager();

        // the tag identifies the dialog within the support fragment manager.
        chooseColorDialog.show(fm, "chooseColorDialog");
    }

    @Override
    public void launchFontDialog(final String font) {
        DialogFragment chooseFontDialog = ChooseFontDialog.newInstance(font);
        FragmentManager fm = getSupportFragmentManager();

        chooseFontDialog.show(fm, "chooseFontDialog");
    }

    /**
     * a dismissed dialog may have changed a stored preference or the app font. A new adapter
     * re-reads both for every row.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        //reset adapter
        this.adapter = new SettingsAdapter(this, this.settings, this.app.getFont());
        this.adapter.setCallback(this);

        ListView settingsList = (ListView) this.findViewById(R.id.settings_list_view);

        settingsList.setAdapter(this.adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!this.adLoaded) {
            Utils.loadAd(this);
        }
    }

    /**
     * initialise drive backups by connecting the application to the user's google drive. If they have not
     * logged in, they will be asked, similarly if they have not allowed permissions to access drive content.
     * once set up, daily backups are started.
     *
     * @param driveBackupSelected the current state of the Drive backup setting, determines what we should do
     */
    @Override
    public void initialiseDriveBackups(final boolean driveBackupSelected) {
        // the progress dialog cannot be cancelled; it stays until the connection succeeds or fails.
        if (driveBackupSelected) {
            this.driveAd = new AlertDialog.Builder(this, R.style.Dialog)
                .setMessage(R.string.linking_drive_account)
                .setCancelable(false)
                .create();

            Utils.formatAlertDialog(this.context, this.driveAd);
            this.driveAd.show();

            // try to connect
            if (this.googleApiClient == null) {
                // the client is built once and reused for later toggles and for reconnecting after
                // a resolution.
                this.googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            }

            // the result arrives asynchronously through onConnected or onConnectionFailed.
            this.googleApiClient.connect();
        } else {
            //user not selected, cancel daily backups
            BackupUtils.cancelDailyBackups(this.context);
        }
    }

    /**
     * this will be called if the connection failed, shows an error or tries to resolve it.
     *
     * @param result is the result we got from trying to connect.
     */
    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        // attempt to resolve any errors
        if (!result.hasResolution()) {
            // the linking dialog gives way to the error shown to the user
            this.driveAd.dismiss();
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
        } else {
            // this launches the resolution flow. Its outcome returns to onActivityResult under
            // REQUEST_CODE_RESOLUTION.
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                this.driveAd.dismiss();
            }
        }
    }

    /**
     * this is called when the connection is established - daily backups are started.
     *
     * @param connectionHint is a bundle of anything we may want to initialize the user.
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        //dimiss dialog that informs user that it is trying to set up drive backups
        this.driveAd.dismiss();

        // the toast is centred on screen.
        Toast toast = Toast.makeText(this.context, R.string.linked_drive_account, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0 ,0);
        toast.show();

        //now we set up daily backups
        BackupUtils.startDailyBackups(this.context);

        //mark this as the time the last backup was completed
        this.settingsSPEditor.putLong("last_backup", System.currentTimeMillis()).apply();

        // the link is made, so the client is let go; ticking the box again connects it afresh.
        this.googleApiClient.disconnect();
    }

    /**
     * this is called if connection is suspended - we do nothing.
     *
     * @param cause is the cause of the connection being suspended.
     */
    @Override
    public void onConnectionSuspended(final int cause) {
        //ignore this
    }

    /**
     * handles the result of resolving a connection error.
     *
     * @param requestCode is the code passed to the google api method, used to determine what we are doing.
     * @param resultCode is the code passed as the result of the intent.
     * @param data is for any returning data we need.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // a connection is retried only when the resolution succeeded. Other result codes
                // leave the client disconnected and close the linking dialog.
                if (resultCode == RESULT_OK) {
                    //reconnect so that we can perform our queries
                    this.googleApiClient.connect();
                } else {
                    this.driveAd.dismiss();
                }
                break;
            default:
                //do nothing
                break;
        }
    }
}
