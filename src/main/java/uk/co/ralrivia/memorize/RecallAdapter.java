/*
 * Binds each Recall in the list to a row view, showing its time as a formatted date and marking
 * success or failure with an icon and a background colour. The font is loaded once when the
 * adapter is built and applied to every row.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecallAdapter extends ArrayAdapter<Recall> {
    private Context context;
    private Typeface font;

    public RecallAdapter(Context context, ArrayList<Recall> recalls) {
        super(context, 0, recalls);
        this.context = context;
        this.font = Utils.getFont(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Recall recall = getItem(position);

        // Rows are inflated only when there is no recycled view to reuse, so a reused row still
        // carries the previous item's icon and colour until the branches below overwrite them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_recall, parent, false);
        }

        TextView timeText = (TextView)convertView.findViewById(R.id.listitem_recall_time);
        timeText.setTypeface(font);
        ImageView successImage = (ImageView)convertView.findViewById(R.id.listitem_recall_success);

        // The recall's time is used as milliseconds since the epoch; the no-argument formatter
        // applies the default pattern for the default locale.
        Date date = new Date(recall.getTime());
        SimpleDateFormat dateFormatter = new SimpleDateFormat();
        String time = dateFormatter.format(date);

        timeText.setText(time);
        // Both branches set the icon and the background, so no state is left over from a recycled
        // row.
        if(recall.getSuccess()) {
            successImage.setImageResource(R.drawable.ic_check_white_24dp);
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.correct_recall_color));
        }
        else {
            successImage.setImageResource(R.drawable.ic_close_white_24dp);
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.incorrect_recall_color));
        }
        return convertView;
    }

}
