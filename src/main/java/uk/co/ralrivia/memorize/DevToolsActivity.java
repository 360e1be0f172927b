/*
 * Debug screen that shows the recall manager's queue, its due recalls and the saved recall queue
 * time. onCreate looks up the views and the App's shared RecallManager and runs
 * UpdateManager.onUpdate; onResume refreshes the text each time the screen comes to the front.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class DevToolsActivity extends AppCompatActivity {

    Context context;
    RecallManager recallManager;

    TextView dueRecallsText;
    TextView  recallQueueText;
    TextView nextRecallText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devtools);

        context = getBaseContext();


        Utils.formatSubactivityActionbar(this, R.string.devtools);

        dueRecallsText = (TextView) findViewById(R.id.devtools_due_recalls_text);
        recallQueueText = (TextView) findViewById(R.id.devtools_recall_queue_text);
        nextRecallText = (TextView) findViewById(R.id.devtools_next_recall_text);


        App app = (App) getApplication();
        recallManager = app.getRecallManager();

        UpdateManager.onUpdate(context, recallManager);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each comma in the queue string becomes a line break, so a queue given as "a,b" shows one
        // entry per line.
        recallQueueText.setText("Recall Queue: \n" + recallManager.recallQueueToString(RecallManager.EXTERNAL_USE).replaceAll(",", "\n"));
        dueRecallsText.setText("Due Recalls: " + recallManager.dueRecallsToString(RecallManager.EXTERNAL_USE));
        // Shows the raw long stored under recallQueueSaveTime, or 1000000000 when none is saved.
        nextRecallText.setText(Utils.getSettingsSP(context).getLong("recallQueueSaveTime", 1000000000) + "");
    }
}
