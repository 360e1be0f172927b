/*
 * Shows one memorize item, chosen by the "id" intent extra, and lets the user pause, edit or
 * delete it. onCreate wires the action bar buttons, the pause switch and the name (or image) and
 * value views. onResume runs each time the screen becomes visible: it rebuilds the item from the
 * "mis" preferences, loads its recalls from the "recalls" preferences into a new adapter, and
 * refreshes the next-recall line and the recall count. onDismiss reloads only the name and value
 * texts. The recall list is stretched to its full content height so that the surrounding
 * ScrollView does all the scrolling.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MIActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    private RecallManager recallManager;
    /**
     * True once an ad has been requested. onStop clears it, so onStart loads a new ad only when
     * the activity returns from being stopped, and never on the first start after onCreate.
     */
    private boolean adLoaded = false;

    private AdView adView;

    private MemorizeItem MI;
    private String MIId;
    /**
     * The activity itself, kept in a field so anonymous listeners can reach it where "this" would
     * name the listener. It is used for the delete dialog and for killSelf.
     */
    private Context thisContext = this;

    private Switch MISwitch;
    private ListView recallList;
    private TextView nextRecallText;
    private TextView recallTitle;
    private TextView valueText;
    private TextView nameText;

    private RecallAdapter recallAdapter;

    private Typeface font;
    private Typeface italicFont;
    /**
     * The application context, set in onCreate. It is passed to state changes and drawable
     * lookups.
     */
    private Context context;
    private App app;

    private SharedPreferences MISP;
    private SharedPreferences MICategorySP;
    private SharedPreferences recallSP;

    /**
     * Replaced on every onResume. updateRecallTitle reads its size, so it can only run after
     * onResume has filled this list.
     */
    private ArrayList<Recall> recalls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi);
        // Set context ------------------------------------------------------------
        context = getApplicationContext();

        // Set app object ------------------------------------------------------------
        app = (App) getApplication();

        // Advertisement---------------------------------------------------------------
        Utils.loadAd(this, app);
        // Marks the ad as loaded so that the onStart that follows onCreate does not request a
        // second one.
        adLoaded = true;

        // RecallManager ---------------------------------------------------------------
        recallManager = app.getRecallManager();

        // Set font -------------------------------------------------------------------
        font = app.getFont();
        italicFont = Utils.getItalicFont(context);

        // Reset scroll to top
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        assert scrollView != null;
        scrollView.scrollTo(0, 0);

        // Get MemorizeItem from quick view ---------------------------------------------
        MIId = getIntent().getStringExtra("id");

        // Setup sp's ------------------------------------------------------------------
        MISP = getSharedPreferences("mis", Context.MODE_PRIVATE);
        MICategorySP = getSharedPreferences("micategories", Context.MODE_PRIVATE);
        recallSP = getSharedPreferences("recalls", Context.MODE_PRIVATE);

        // Setup MI---------------------------------------------------------------------
        MI = new MemorizeItem(MIId, MISP.getString(MIId, ""));

        // Setup ActionBar --------------------------------------------------------------
        ActionBar mActionBar = getSupportActionBar();
        assert mActionBar != null;
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setElevation(0);
        final LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar_miactivity, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        ImageButton back_button = (ImageButton) findViewById(R.id.mi2MainBackButton);
        ImageButton delete_button = (ImageButton) findViewById(R.id.deleteMIActionBarButton);
        ImageButton edit_button = (ImageButton) findViewById(R.id.editMIActionBarButton);

        assert edit_button != null;
        edit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add/edit dialog on the current item. onDismiss below rereads the name
                // and value from storage.
                DialogFragment newFragment = AddMIDialog.newInstance(MI);
                FragmentManager fm = getSupportFragmentManager();
                newFragment.show(fm, "addMemorizeItem");
            }
        });

        assert back_button != null;
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        assert delete_button != null;
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes deletes the item's stored data through killSelf and then closes the
                        // screen, since nothing is left to show. No only dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                MI.killSelf(thisContext, recallManager);
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No pressed
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
                builder.setMessage(getString(R.string.delete_mi_message)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        });

        // Setup Switch -----------------------------------------------------------------
        MISwitch = (Switch) findViewById(R.id.mi_activity_switch);

        nextRecallText = (TextView) findViewById(R.id.next_recall_time);
        nextRecallText.setTypeface(font);

        // Checked means active: the switch shows the opposite of the paused flag.
        MISwitch.setChecked(!MI.isPaused());
        MISwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item toggles its own paused state. The text is then recomputed from the
                // item's new state, so this order matters.
                MI.changeState(context, recallManager);
                updateNextRecallText();
            }
        });

        // Setup name TextView ----------------------------------------------------------
        nameText = (TextView) findViewById(R.id.mi_activity_name);
        // Image items show an image instead of a name
        if (MI.getType() == Utils.MI_TYPE_IMAGE) {
            nameText.setVisibility(View.GONE);

            ImageView image = (ImageView) findViewById(R.id.mi_activity_image);
            image.setVisibility(View.VISIBLE);
            // For an image item the stored name is used to look up a drawable, not shown as text.
            image.setImageDrawable(Utils.getDrawable(context, MI.getName()));
        } else {
            nameText.setTypeface(font);
            nameText.setText(MI.getName());
        }

        // Setup value TextView ---------------------------------------------------------
        valueText = (TextView) findViewById(R.id.mi_activity_value);
        valueText.setTypeface(italicFont);
        valueText.setText(MI.getValue());

        // Setup recall list -------------------------------------------------------------
        recallList = (ListView) findViewById(R.id.mi_activity_recall_list);
        // The title text is filled in onResume, once the recalls are loaded.
        recallTitle = (TextView) findViewById(R.id.mi_activity_recall_title);
        recallTitle.setTypeface(font);
    }

    /**
     * Picks one of three texts. A paused item shows the paused string. An active item with a next
     * recall time of 0 shows the resuming string. Otherwise it shows the time, formatted with the
     * default locale pattern, followed by the upcoming string in parentheses.
     */
    private void updateNextRecallText() {
        if (!MI.isPaused()) {
            long nextRecallTime = MI.getNextRecallTime();

            if (nextRecallTime != 0) {
                Date date = new Date(nextRecallTime);
                // The no-argument SimpleDateFormat uses the default locale's short date and time
                // pattern.
                SimpleDateFormat dateFormatter = new SimpleDateFormat();

                final String nextRecallString = String.format("%s       (%s)",
                        dateFormatter.format(date),
                        getString(R.string.upcoming));

                nextRecallText.setText(nextRecallString);
            } else {
                nextRecallText.setText(R.string.resuming);
            }
        } else {
            nextRecallText.setText(R.string.paused);
        }
    }

    /**
     * Appends the recall count to the recalls string. For example, three recalls give that string
     * followed by "(3)".
     */
    private void updateRecallTitle() {
        final String titleText = String.format("%s (%d)",
                getString(R.string.recalls),
                recalls.size());

        recallTitle.setText(titleText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup MI---------------------------------------------------------------------
        MI = new MemorizeItem(MIId, MISP.getString(MIId, ""));
        recalls = MI.getAllRecalls(recallSP);
        // A new adapter is created each time rather than updating the old one, so the list always
        // reflects the recalls just read.
        recallAdapter = new RecallAdapter(this, recalls);
        recallList.setAdapter(recallAdapter);

        updateNextRecallText();
        updateRecallTitle();

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Set the ViewHeightBasedOnChildren of the ListView to be scrollable
        if (scrollView != null) {
            // Runs after the adapter is set, because the height is measured from the adapter's
            // rows.
            setListViewHeightBasedOnChildren(recallList);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoaded) {
            // Requests a fresh ad after the activity comes back from being stopped.
            Utils.loadAd(this);
            adLoaded = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Rebuilds the item from the "mis" preferences. Only the name and value texts are
        // refreshed; the image, switch and next-recall line keep their current state.
        MI = new MemorizeItem(MI.getId(), MISP);
        nameText.setText(MI.getName());
        valueText.setText(MI.getValue());
    }

    /**
     * Measures every adapter row and sets the list's height to the sum of the row heights plus one
     * divider height per row. This lets a ListView inside a ScrollView show all its rows. For
     * example, three rows of 50 px with 2 px dividers give 3*50 + 3*2 = 156 px. A list without an
     * adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Passed back to getView as the convertView, so the adapter can reuse one view for
        // measuring each row.
        View view = null;
        // getWidth() is 0 until the list has been laid out.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Layout params are set only on the first row view. Later calls hand that same view
            // back as the convertView.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            // An UNSPECIFIED height lets each row report its natural height.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * listAdapter.getCount());

        listView.setLayoutParams(params);
        // Requests a layout so the new height takes effect.
        listView.requestLayout();
    }
}
