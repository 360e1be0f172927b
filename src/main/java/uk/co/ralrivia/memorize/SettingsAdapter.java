package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * this class is a custom {@link ArrayAdapter<Setting>} that is used to provide
 * views holding information on settings which will be displayed to the user in
 * the current activity.
 *
 */
public class SettingsAdapter extends ArrayAdapter<Setting> {

    /** Holds a reference to the shared preferences. */
    private SharedPreferences settingsSP;
    private Context context;
    private SharedPreferences.Editor settingsSPEditor;

    /** font used in this activity. */
    private Typeface font;

    private SettingsAdapterCallback callback;

    /**
     * Constructor for the custom adapter.
     *
     * @param  context context to display objects on, usually the calling activity.
     * @param  settings contains a list of settings used to display information.
     */
    public SettingsAdapter(final Context context, final ArrayList<Setting> settings, final Typeface font) {
        // a resource id of 0 is passed because getView inflates its own layout for each row.
        super(context, 0, settings);
        this.context = context;
        this.font = font;
        // values are read from the private "settings" preferences file, keyed by setting id.
        this.settingsSP = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.settingsSPEditor = this.settingsSP.edit();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Get the data item for this position
        Setting setting = getItem(position);
        final String settingId = setting.getId();
        final int layoutId = setting.getLayoutId();
        //this method does the following:
        //1 - inflate different view type depending on setting type
        //2 - set details appropriately
        //3 - set listeners on views
        //
        //this is necessary as each setting type has different root layout
        //

        View view = LayoutInflater.from(this.context).inflate(layoutId, parent, false);

        //this will set common information, also provides values and set listeners for view types
        if (layoutId == R.layout.setting_checkbox) {
            TextView nameText = (TextView) view.findViewById(R.id.setting_checkbox_name);
            nameText.setTypeface(this.font);
            nameText.setText(setting.getName());

            //set value of checkbox, set listener to determine what happens on check
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_checkbox_checkbox);
            // the cast requires the default value to be a Boolean. A stored value overrides the
            // default.
            checkBox.setChecked(this.settingsSP.getBoolean(settingId, (boolean) setting.getDefaultVal()));

            //on check, save value in preferences
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // apply writes asynchronously; the in-memory preference value is updated at
                    // once.
                    SettingsAdapter.this.settingsSPEditor.putBoolean(settingId, isChecked).apply();

                    // only the drive_backups row notifies the callback, in both directions, so
                    // unchecking it cancels backups.
                    if (settingId.equals("drive_backups")) {
                        SettingsAdapter.this.callback.initialiseDriveBackups(isChecked);
                    }
                }
            });

            //set onclick listener for the row view
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // clicking the row toggles the checkbox, which fires the change listener
                    // above. Saving therefore goes through one path.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                }
            });
        } else if (layoutId == R.layout.setting_dialog) {
            TextView nameText = (TextView) view.findViewById(R.id.setting_item);
            TextView valueText = (TextView) view.findViewById(R.id.setting_value);

            nameText.setTypeface(this.font);
            valueText.setTypeface(this.font);

            //set names of the values
            nameText.setText(setting.getName());

            //determine the actual value, this is different for each id. this sets custom values for each set
            String value = "";

            //this is var is used purely in the onclick dialog where we pass it...
            int ledColor;

            String font;

            //set custom views for each setting-dialog type
            switch (setting.getId()) {
                case "font" :
                    // any stored font other than the two known values leaves the value text empty.
                    font = this.settingsSP.getString("font", "default");

                    switch (font) {
                        case "default" :
                            value = this.context.getString(R.string.default_font);
                            break;
                        case "glacial_indifference" :
                            value = this.context.getString(R.string.glacial_indifference);
                            break;
                        default:
                            break;
                    }

                    valueText.setText(value);

                    //set onclick listener to callback using this font...
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (SettingsAdapter.this.callback != null) {
                                SettingsAdapter.this.callback.launchFontDialog(font);
                            }
                        }
                    });
                    break;
                case "notificationledcolor" :
                    // cyan is the fallback when no colour has been saved.
                    ledColor = this.settingsSP.getInt("notificationledcolor", Color.CYAN);
                    switch (ledColor) {
                        case Color.RED :
                            value = this.context.getString(R.string.red);
                            break;
                        case Color.BLUE :
                            value = this.context.getString(R.string.blue);
                            break;
                        case Color.GREEN :
                            value = this.context.getString(R.string.green);
                            break;
                        case Color.CYAN :
                            value = this.context.getString(R.string.cyan);
                            break;
                        case Color.YELLOW :
                            value = this.context.getString(R.string.yellow);
                            break;
                        case Color.MAGENTA :
                            value = this.context.getString(R.string.pink);
                            break;
                        case Color.WHITE :
                            value = this.context.getString(R.string.white);
                            break;
                        // a colour outside this list shows an empty value, but the click still
                        // passes the stored colour on.
                        default:
                            break;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (SettingsAdapter.this.callback != null) {
                                SettingsAdapter.this.callback.launchColorDialog(ledColor);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

            // runs for every dialog row, so an unknown id ends with empty value text.
            valueText.setText(value);
        }

        // Return the completed view to render on screen
        return view;
    }

    /**
     * update the callback.
     *
     * @param callback is the new callback, informed of clicks on settings.
     */
    public void setCallback(final SettingsAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * this callback is a comms to whichever activity launches this adapter.
     * our reason: listen for clicks.
     *
     */
    public interface SettingsAdapterCallback {
        /**
         * launch a dialog that allows the user to choose the font.
         *
         * @param currentFont that is the currently selected font
         */
        void launchFontDialog(final String currentFont);
        /**
         * launch a dialog that allows the user to choose the notification led color.
         *
         * @param color that is the currently selected led color.
         */
        void launchColorDialog(final int color);

        /**
         * initialise drive backups. This may entail asking user to authorise app to access drive acccount,
         * however this is only a one-time thing.
         *
         * @param driveBackupSelected informs whether drive backup is selected.
         */
        void initialiseDriveBackups(final boolean driveBackupSelected);
    }
}
