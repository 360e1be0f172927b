/*
 * Runs a single recall quiz: it takes the next due item id from the RecallManager, shows the item,
 * checks the typed answer and stores the outcome. A wrong answer resets the item's interval level
 * and saves the recall at once, and the check button then turns into a quit button. A right answer
 * runs CorrectAnswerTask to raise the level, schedule the next recall and save, and quits once the
 * feedback has shown for at least a second. quit queues unanswered or wrong items to be due again
 * and restarts this activity while recalls remain, and the handled flag stops onPause and the
 * delayed task from calling quit after it has already run.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecallActivity extends AppCompatActivity {
    /**
     * Set when the activity is leaving, either by quit or because no item was due, and checked by
     * onPause and the delayed quit.
     */
    private boolean handled = false;
    private boolean sound = true;
    private SharedPreferences recallSP;
    private SharedPreferences.Editor MISPEditor;
    private SharedPreferences MISP;
    private SharedPreferences settingsSP;
    private Context context;
    private MemorizeItem recallMI;
    private TextView categoryText;
    private TextView nameText;
    private TextView feedbackText;
    private EditText answerInput;
    private Button checkAnswerButton;
    private ImageButton quitButton;
    private InputMethodManager mgr;
    private RelativeLayout.LayoutParams answerLayoutParams;
    private String recallMIId;
    private ImageView tickCrossImage;
    private RecallManager recallManager;
    private App app;
    private Typeface font;
    private Typeface italicFont;
    /**
     * null until an answer is checked, then the result; quit reads null as leaving without
     * answering.
     */
    private Boolean success;
    private ScheduledExecutorService ses;
    private SoundPool soundPool;

    private int rightSound;
    private int wrongSound;

    /**
     * Set after the ad load in onCreate so the onStart that follows doesn't load a second ad.
     * onStop clears it, so a later onStart loads again.
     */
    private boolean adLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recall);

        context = getBaseContext();
        app = (App) getApplication();

        Utils.loadAd(this, app);
        adLoaded = true;

        AssetManager assetMgr = context.getAssets();
        italicFont = Utils.getItalicFont(context, assetMgr);

        recallManager = app.getRecallManager();
        font = app.getFont();

        recallManager.updateNotification(RecallManager.EXTERNAL_USE);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setElevation(0);

        LayoutInflater mInflater = LayoutInflater.from(this);

        View customView = mInflater.inflate(R.layout.actionbar_recall, null);
        TextView title = (TextView) customView.findViewById(R.id.actionbar_recall_title);
        title.setTypeface(font);

        mActionBar.setCustomView(customView);
        mActionBar.setDisplayShowCustomEnabled(true);

        settingsSP = context.getSharedPreferences("settings", MODE_PRIVATE);
        // Sound defaults to off. soundPool exists only when sound is true, so every use of
        // soundPool is guarded by sound.
        sound = settingsSP.getBoolean("sound", false);

        if (sound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(1)
                        .setAudioAttributes(
                                new AudioAttributes
                                        .Builder()
                                        .setUsage(AudioAttributes.USAGE_GAME)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build()
                        )
                        .build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }

            // Keeps the ids that checkAnswer passes to play.
            rightSound = soundPool.load(context, R.raw.right_sound, 1);
            wrongSound = soundPool.load(context, R.raw.wrong_sound, 0);
        }

        // A single background thread, used only to delay the quit after a correct answer.
        ses = Executors.newSingleThreadScheduledExecutor();

        MISP = Utils.getMISP(context);
        MISPEditor = MISP.edit();

        categoryText = (TextView) findViewById(R.id.recall_category_text);
        nameText = (TextView) findViewById(R.id.recall_name_text);
        feedbackText = (TextView) findViewById(R.id.recall_answer_text);
        mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        answerInput = (EditText) findViewById(R.id.recall_input);

        // An empty id, or one that MISP no longer stores, means nothing to recall, and the else
        // branch finishes at once.
        recallMIId = recallManager.popDueRecallMIId();

        if (!recallMIId.equals("") && MISP.contains(recallMIId)) {
            recallMI = new MemorizeItem(recallMIId, MISP);

            // Decimal items get a decimal number keyboard, and its done key checks the answer.
            // Returning false keeps the default done handling.
            if (recallMI.getType() == Utils.MI_TYPE_DECIMAL) {
                answerInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            checkAnswer();
                        }

                        return false;
                    }
                });
            } else {
                // Only the category names "Capital Cities" and "capital_cities" get a multi-line
                // keyboard that capitalises each word; other text items keep the layout's input
                // type.
                if (recallMI.getCategoryName().equals("Capital Cities") || recallMI.getCategoryName().equals("capital_cities")) {
                    answerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            }

            // Opens the keyboard at once so the user can type without tapping the field first.
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            nameText.setText(recallMI.getName());
            categoryText.setText(recallMI.getCategoryName());

            // Stores Recall entries, keyed by ids from Utils.getNewId.
            recallSP = context.getSharedPreferences("recalls",  MODE_PRIVATE);

            nameText.setTypeface(font);
            feedbackText.setTypeface(font);

            categoryText.setTypeface(italicFont);

            answerInput.setTypeface(font);

            checkAnswerButton = (Button) findViewById(R.id.recall_check_button);
            checkAnswerButton.setTypeface(font);

            quitButton = (ImageButton) findViewById(R.id.close_recall_action_bar_button);

            tickCrossImage = (ImageView) findViewById(R.id.recall_tick_cross_image);

            // Wrap-content params with no rules; checkAnswer applies them to the answer field once
            // it is locked.
            answerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quit();
                }
            });

            checkAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAnswer();
                }
            });
        } else {
            // Marking handled keeps onPause from calling quit, which reads recallMI, and recallMI
            // stays null on this path.
            handled = true;
            if (sound) {
                soundPool.release();
            }
            finish();
        }
    }

    /**
     * Hides the keyboard and frees the sounds, then acts on success. With null, the item is queued
     * as due at once and the activity finishes. With false, the item is queued the same way and
     * the activity restarts. With true, the activity restarts only while due recalls remain, and
     * finishes otherwise.
     */
    public void quit() {
        mgr.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);

        handled = true;

        if (sound) {
            soundPool.release();
        }

        if (success != null) {
            if (!success) {
                recallManager.addInstantDueRecall(recallMI.getId(), RecallManager.EXTERNAL_USE);

                Intent intent = new Intent(RecallActivity.this,
                        RecallActivity.class);
                // CLEAR_TOP with this same class relaunches the recall screen, so onCreate takes
                // the next due item, which after a wrong answer can be the one just queued.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                recallManager.updateNotification(RecallManager.EXTERNAL_USE);

                if (recallManager.getNumberOfDueRecalls(RecallManager.EXTERNAL_USE) > 0) {
                    Intent intent = new Intent(RecallActivity.this,
                            RecallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        } else {
            recallManager.addInstantDueRecall(recallMI.getId(), RecallManager.EXTERNAL_USE);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        View view = this.getCurrentFocus();

        // getCurrentFocus returns null when nothing has focus, so an unattached View stands in to
        // supply a window token.
        if (view == null) {
            view = new View(this);
        }

        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Leaving the screen before the task or a button has quit, such as with the home key,
        // counts as quitting, so an unanswered item is queued again.
        if (!handled) {
            quit();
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
            Utils.loadAd(this);
        }
    }

    /**
     * Locks the input and judges the answer. A correct answer disables the check button, and a
     * wrong one turns it into a quit button, so the same answer can't be submitted again.
     */
    private void checkAnswer() {
        quitButton.setEnabled(true);
        answerInput.setEnabled(false);

        String answer = answerInput.getText().toString();

        answerInput.setLayoutParams(answerLayoutParams);

        if (recallMI.checkAnswer(answer)) {
            feedbackText.setText(R.string.recall_correct);

            tickCrossImage.setImageDrawable(
                    Utils.getDrawable(context, R.drawable.ic_check_white_24dp)
            );

            if (sound) {
                soundPool.play(rightSound, 1, 1, 0, 0, 1);
            }

            checkAnswerButton.setEnabled(false);

            success = true;

            CorrectAnswerTask correctAnswerTask = new CorrectAnswerTask();
            correctAnswerTask.execute();
        } else {
            if (sound) {
                soundPool.play(wrongSound, 1, 1, 0, 0, 1);
            }

            // An empty wrong answer clears the hint so the locked field shows nothing instead of
            // the placeholder.
            if (answer.equals("")) {
                answerInput.setHint("");
            }

            String feedback = getString(R.string.recall_wrong);
            // The feedback reads: the wrong message, a blank line, the correct-answer label, a
            // line break, then the item's value.
            feedback += String.format("\n\n%s \n", getString(R.string.recall_correct_answer));
            feedback += recallMI.getValue();
            feedbackText.setText(feedback);

            success = false;

            // A wrong answer drops the interval level to 0 before notifyRecall and the save.
            recallMI.setTimeIntervalLevel(0);

            recallMI.notifyRecall();

            checkAnswerButton.setText(R.string.recall_try_again);
            checkAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quit();
                }
            });

            // The wrong path saves on the UI thread, while the correct path does the same saving
            // inside CorrectAnswerTask.
            Recall newRecall = new Recall(Utils.getNewId(recallSP), success);

            newRecall.save(recallSP.edit());

            recallMI.addRecall(newRecall);
            recallMI.save(MISPEditor);
        }
    }

    /**
     * Updates the spacing level for a correct answer off the UI thread and returns its own start
     * time, which onPostExecute uses to time the feedback.
     */
    private class CorrectAnswerTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            long actualRecallTimeInterval = Utils.getActualRecallTimeInterval(
                    recallMI.getLastRecallTime()
            );

            int nearestTimeIntervalLevel = Utils.getNearestTimeIntervalLevel(
                    context, actualRecallTimeInterval
            );

            int actualTimeIntervalLevel = recallMI.getTimeIntervalLevel();

            // When the real gap since the last recall matches a higher level than the stored one,
            // the level jumps to that level and then increments; when they are equal, it
            // increments; when the gap matches a lower level, it stays. For example, with stored
            // level 2, a nearest level of 4 sets 4 and then increments, a nearest level of 2
            // increments from 2, and a nearest level of 1 leaves 2.
            if (nearestTimeIntervalLevel > actualTimeIntervalLevel) {
                recallMI.setTimeIntervalLevel(nearestTimeIntervalLevel);
                recallMI.incrementTimeIntervalLevel();
            } else if (nearestTimeIntervalLevel == actualTimeIntervalLevel) {
                recallMI.incrementTimeIntervalLevel();
            }

            recallMI.scheduleNextRecall(context, recallManager);

            recallMI.notifyRecall();

            // success was set to true on the UI thread before the task started.
            Recall newRecall = new Recall(Utils.getNewId(recallSP), success);
            newRecall.save(recallSP.edit());

            recallMI.addRecall(newRecall);
            recallMI.save(MISPEditor);

            return startTime;
        }

        @Override
        protected void onPostExecute(Long startTime) {
            super.onPostExecute(startTime);
            long timeDiff = System.currentTimeMillis() - startTime;

            // Keep the correct-answer feedback on screen for at least one second. Quitting is
            // skipped when the user has already left.
            if (timeDiff > 1000) {
                if (!handled) {
                    quit();
                }
            } else {
                // For example, 300 ms of work leaves a delay of 700 ms. Quitting runs on the UI
                // thread.
                ses.schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!handled) {
                                            quit();
                                        }
                                    }
                                });
                            }
                        },
                        1000 - timeDiff,
                        TimeUnit.MILLISECONDS
                );
                // The scheduled quit still runs; the thread ends after it.
                ses.shutdown();
            }
        }
    }
}
