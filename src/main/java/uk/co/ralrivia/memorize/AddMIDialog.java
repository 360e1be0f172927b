/*
 * Lets the user create a memorize item or edit an existing one, storing items in the "mis"
 * preferences and categories in the "micategories" preferences. newInstance packs an existing item
 * into arguments; onCreateDialog finds them, switches to editing mode and fills in the fields, and
 * without them it reserves a new item id. The OK handler is built first but runs only after a tap,
 * so it reads fields and a spinner that are wired up later in the same method. Categories can also
 * be added on the spot with the plus button, which saves them at once and selects them in the
 * spinner.
 */
package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class AddMIDialog extends DialogFragment {

    private Context context;
    private RecallManager recallManager;
    private SharedPreferences MISP;
    private SharedPreferences MICategorySP;
    private EditText editTextMemorizeItemName;
    private EditText editTextMemorizeItemValue;
    private ImageButton addNewCategoryImageButton;
    private EditText addNewCategoryEditText;
    private Spinner memorizeItemCategorySpinner;
    private MemorizeItem passedMI;
    private Bundle passedArgs;
    private boolean editing = false;
    private String newMIId;
    private InputMethodManager mgr;



    /**
     * A null item yields a dialog with no arguments, which onCreateDialog treats as adding.
     * Otherwise the item travels as its toString summary plus its id, and the MemorizeItem
     * constructor in onCreateDialog rebuilds it from those two strings.
     */
    static AddMIDialog newInstance(MemorizeItem MI){

        AddMIDialog f = new AddMIDialog();

        Bundle args = null;

        if(MI != null) {
            args = new Bundle();
            args.putString("passedMI", MI.toString());
            args.putString("passedMIId", MI.getId());
        }

        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.context = getContext();
        App app = ((App) getActivity().getApplication());
        recallManager = app.getRecallManager();
        Typeface font = Utils.getFont(this.context);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Both texts are trimmed; if either ends up empty the handler does nothing
                        // and the dialog closes without saving.
                        String name = editTextMemorizeItemName.getText().toString().trim();
                        String value = editTextMemorizeItemValue.getText().toString().trim();

                        if (name.length() > 0 && value.length() > 0) {

                            String newCategoryText = addNewCategoryEditText.getText().toString().trim();
                            MICategory miCategory;

                            // Text left in the new-category field takes priority over the spinner
                            // and is saved as a new category, even if the plus button was never
                            // pressed.
                            if(newCategoryText.length() > 0){
                                miCategory = addNewCategory(newCategoryText);
                            }
                            else {
                                miCategory = (MICategory) memorizeItemCategorySpinner.getSelectedItem();
                            }

                            // The spinner returns null when it holds no categories; a fallback
                            // category is then made with a fresh id and the item's own name, and
                            // the branches below save it.
                            if(miCategory == null){
                                miCategory = new MICategory(Utils.getNewId(MICategorySP), name);
                            }
                            //When editing, the passed MI is updated and moved to the new category if it changed.
                            if(editing){
                                passedMI.setName(name);
                                passedMI.setValue(value);
                                if(!passedMI.getCategoryId().equals(miCategory.getId())){
                                        // The old category is loaded from preferences by its id so
                                        // that the item id can be taken out of it; both categories
                                        // are then saved through one editor.
                                        MICategory oldCategory = new MICategory(passedMI.getCategoryId(), MICategorySP);
                                        oldCategory.removeMIId(passedMI.getId());
                                        passedMI.setCategoryName(miCategory.getName());
                                        passedMI.setCategoryId(miCategory.getId());
                                        miCategory.addMemorizeItem(passedMI);
                                        SharedPreferences.Editor MICategorySPEditor = MICategorySP.edit();
                                        miCategory.save(MICategorySPEditor);
                                        oldCategory.save(MICategorySPEditor);
                                }

                                passedMI.save(MISP.edit());
                            }
                            else{
                                // A new item uses newMIId, which onCreateDialog reserved, and is
                                // linked to its category both ways: the category stores the item,
                                // and the item stores the category id and name.
                                MemorizeItem MI = new MemorizeItem(name, value, newMIId, miCategory.getId(), miCategory.getName());
                                miCategory.addMemorizeItem(MI);
                                miCategory.save(MICategorySP.edit());
                                // resume gets the context and the app-wide RecallManager from App
                                // before the item itself is saved.
                                MI.resume(context, recallManager);
                                MI.save(MISP.edit());

                            }
                        }
                    }
                })
                .setNegativeButton("CANCEL", null);

        AlertDialog ad = builder.create();

        //initialise the MI and MI category sharedpreferences
        MISP = this.context.getSharedPreferences("mis", Context.MODE_PRIVATE);
        MICategorySP = this.context.getSharedPreferences("micategories", Context.MODE_PRIVATE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_addmi, null);
        ad.setView(view);
        mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Apply font to text views
        TextView nameText = view.findViewById(R.id.addmidialog_name_text);
        TextView valueText = view.findViewById(R.id.addmidialog_value_text);
        TextView categoryText = view.findViewById(R.id.addmidialog_category_text);
        nameText.setTypeface(font);
        valueText.setTypeface(font);
        categoryText.setTypeface(font);

        // Tapping any blank part of the dialog hides the keyboard for whichever of the three
        // inputs held it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mgr.hideSoftInputFromWindow(editTextMemorizeItemName.getWindowToken(), 0);
                mgr.hideSoftInputFromWindow(editTextMemorizeItemValue.getWindowToken(), 0);
                mgr.hideSoftInputFromWindow(memorizeItemCategorySpinner.getWindowToken(), 0);
            }
        });

        //Gets the edittext from the layout
        editTextMemorizeItemName = view.findViewById(R.id.editTextMemorizeItemName);
        editTextMemorizeItemValue = view.findViewById(R.id.editTextMemorizeItemValue);
        editTextMemorizeItemName.setTypeface(font);
        editTextMemorizeItemValue.setTypeface(font);


        //Category spinner initialise
        memorizeItemCategorySpinner = view.findViewById(R.id.memorizeItemCategorySpinner);
        // This id list serves only to count categories for hiding the spinner, and it is kept in
        // step when a category is added.
        ArrayList<String> MICategoryIds = Utils.getMICategoryIds(MICategorySP);
        //MICategories contain both id and name.
        ArrayList<MICategory> MICategories = Utils.getAllMICategories(MICategorySP);
        ArrayAdapter<MICategory> categorySpinnerAdapter = new MICategoryAdapter(context, MICategories);
        categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        memorizeItemCategorySpinner.setAdapter(categorySpinnerAdapter);
        //Hides the category selection if there are none
        if (MICategoryIds.size() == 0) {
            memorizeItemCategorySpinner.setVisibility(View.GONE);
        }

        //add new category button
        addNewCategoryImageButton = view.findViewById(R.id.addNewCategoryImageButton);
        addNewCategoryEditText = view.findViewById(R.id.addNewCategoryEditText);
        addNewCategoryEditText.setTypeface(font);

        //Add category button management
        addNewCategoryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, typing "Work" and tapping plus saves the category, rebuilds the
                // adapter from preferences so that it lists "Work", selects that entry and empties
                // the field.
                String newCategoryName = addNewCategoryEditText.getText().toString();
                if (newCategoryName.trim().length() > 0) {
                    if (memorizeItemCategorySpinner.getVisibility() == View.GONE) {
                        memorizeItemCategorySpinner.setVisibility(View.VISIBLE);
                    }
                    MICategory newCategory = addNewCategory(newCategoryName);
                    MICategoryIds.add(newCategory.getId());
                    ArrayList<MICategory> MICategories = Utils.getAllMICategories(MICategorySP);
                    MICategoryAdapter miCategoryAdapter = new MICategoryAdapter(context, MICategories);
                    miCategoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    memorizeItemCategorySpinner.setAdapter(miCategoryAdapter);
                    memorizeItemCategorySpinner.setSelection(miCategoryAdapter.getPosition(newCategory));
                    // Clearing the field matters: otherwise the OK handler would still see the
                    // text and create the same category a second time.
                    addNewCategoryEditText.setText("");

                }
            }
        });

        passedArgs = getArguments();
        if(passedArgs != null){

            // Arguments exist only when newInstance received an item, so their presence alone
            // selects editing mode.
            editing = true;

            String passedMISummary = passedArgs.getString("passedMI");
            newMIId = Utils.getNewId(MISP);
            passedMI = new MemorizeItem(passedArgs.getString("passedMIId"), passedMISummary);

            //Set texts
            editTextMemorizeItemName.setText(passedMI.getName());
            editTextMemorizeItemValue.setText(passedMI.getValue());

            //Set category
            memorizeItemCategorySpinner.setSelection(categorySpinnerAdapter.getPosition(new MICategory(passedMI.getCategoryId(), MICategorySP.getString(passedMI.getCategoryId(), ""))));

            // The id reserved a few lines above is replaced by the item's own id, so an edited
            // item keeps the id it already had.
            newMIId = passedMI.getId();
         }
         else {
             // In adding mode the id for the new item is reserved now, before the user fills
             // anything in.
             newMIId = Utils.getNewId(MISP);
         }

        //Gives the ok/cancel buttons text their right colour
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                positiveButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
                negativeButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
            }
        });

        //Transparent dialog window background
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return ad;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        //Hides the keyboard
        mgr.hideSoftInputFromWindow(editTextMemorizeItemName.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(editTextMemorizeItemValue.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(addNewCategoryEditText.getWindowToken(), 0);

        final Activity activity = getActivity();
        // If the host activity implements OnDismissListener, it is told of the dismissal and
        // receives the same dialog.
        if (activity instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }

    private MICategory addNewCategory(String name){
        // The id comes from the category preferences as a string and is parsed to an int for this
        // MICategory constructor. The category is saved here, before OK is tapped, and cancelling
        // runs no code that removes it.
        MICategory newCategory = new MICategory(Integer.parseInt(Utils.getNewId(MICategorySP)), name);
        newCategory.save(MICategorySP.edit());
        return newCategory;
    }
}
