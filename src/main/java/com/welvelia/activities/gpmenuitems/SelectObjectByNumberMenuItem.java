/*
 * Shows a phone-style numeric keypad where the user types an object's public reference number and
 * opens that object's detail screen. Digit presses extend the inherited headerText string and
 * mirror it into a non-focusable edit box capped at six characters. The inherited displayMode flag
 * records whether the last key was a digit, so C deletes one digit first and clears everything on
 * the next press. GO sends the box text to the static openObjectOrPrompt, which queries ObjectDao
 * and either starts ObjectDetailView or shows a CustomDialog carrying menuItem.query. onCreate
 * creates all twelve buttons first, then the edit box and four button rows, each added to the
 * inherited middle layout.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ObjectDao;

import java.util.Vector;

public class SelectObjectByNumberMenuItem extends BaseMenuItem {
    private final static String LOG_TAG = SelectObjectByNumberMenuItem.class.getSimpleName();

    private final static Typeface defaultTypeface = null;

    private String pendingDigits = "";

    // application data
    private Session appConfig = Session.getInstance();
    /**
     * Loaded from the MenuItemID extra in onCreate. Its query string is also used as the not-found
     * dialog message.
     */
    private TransactionItem menuItem = null;

    /**
     * Looks up object ids by the given reference string. On any match it opens ObjectDetailView
     * for the first id and returns true; otherwise it shows a CustomDialog and returns false.
     */
    public static boolean openObjectOrPrompt(Activity activity, String pendingDigits, String message) {
        // 1. fetch object
        Vector<Long> objectIds = ObjectDao.findObjectIdsByPublicReference(pendingDigits);
        boolean hasObject = objectIds.size() > 0;
        // 2. open or show dialog
        if (hasObject) {
            Intent aIntent = new Intent(activity, ObjectDetailView.class);
            // The first id is passed as a long. When several objects match, the rest are ignored.
            aIntent.putExtra("ObjectID", Long.parseLong(objectIds.get(0).toString()));
            activity.startActivity(aIntent);
            activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        } else {
            final CustomDialog codialog = new CustomDialog(activity);
            TextView anMessage = (TextView) codialog.findViewById(R.id.tvMessage);
            // Display custom message (if any)
            if ((message != null) && (message.length() > 0)) {
                anMessage.setText(message);
            }
            codialog.show();
            Button anOKButton = ((Button) codialog.findViewById(R.id.btnOk));
            // OK only dismisses the dialog. The caller clears the keypad state whichever way the
            // lookup goes.
            anOKButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    codialog.dismiss();
                }
            });
        }
        return hasObject;
    } // openObjectOrPrompt


    /**
     * Create activity and set up views
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null) {
            long menuItemId = getIntent().getExtras().getLong("MenuItemID");
            menuItem = new GpMenuItem(menuItemId);
            if (this.menuItem != null) {
                // Menu item data is loaded before super.onCreate runs, and skipped when the id is
                // 0.
                if (this.menuItem.gpMenuItemId != 0)
                    super.loadMenuItemData(this.menuItem);
            }
        }

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        super.setTitle4(menuItem.targetTitle, 0);
        // Display subtitle (if any)
        super.setSubtitle(menuItem.targetDescription);

        if (showNotificationChecks)
            super.hideBackButton();

        // keypad buttons
        final ImageView[] buttons = new ImageView[12];
        // Drawables for indices 0 to 10 in keypad order: digits 1 to 9, then cancel, then zero.
        // Index 11, GO, has no entry here and gets its image as a background instead of an image
        // resource.
        final int[] drawables = new int[] { R.drawable.img_one, R.drawable.img_two, R.drawable.img_three, R.drawable.img_four, R.drawable.img_five,
                                            R.drawable.img_six, R.drawable.img_seven, R.drawable.img_eight, R.drawable.img_nine, R.drawable.img_cancel,
                                            R.drawable.img_zero
                                          };
        // Only the first 11 buttons get the keypad background colour and a drawable from the array
        // above.
        for (int i = 0; i < 11; i++) {
            buttons[i] = new ImageView(this);
            buttons[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttons[i].setBackgroundColor(backgroundColor);
            buttons[i].setImageResource(drawables[i]);
        }
        buttons[11] = new ImageView(this);
        buttons[11].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttons[11].setBackgroundResource(R.drawable.img_go);
        // Captured by the edit box's click listener below, so it must stay effectively final.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        LinearLayout layout = null;
        ViewGroup.LayoutParams viewGroupParams = null;

        // Edit box
        layout = new LinearLayout(this);
        viewGroupParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.middleLinearLayout.addView(layout, viewGroupParams);
        layout.setPadding(0, 12, 0, 0);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The box only mirrors keypad input. It is not focusable, clicking it hides the soft
        // keyboard, and a length filter caps it at six digits.
        final EditText contentEditBox = new EditText(this);
        contentEditBox.setMaxWidth(ScreenDims.dp2px(10));
        contentEditBox.setTextSize(37);
        contentEditBox.setSingleLine(true);
        contentEditBox.setGravity(Gravity.CENTER);
        contentEditBox.setPadding(0, 0, 0, ScreenDims.dp2px(3));
        contentEditBox.setTypeface(null, android.graphics.Typeface.BOLD);

        contentEditBox.setTextColor(backgroundColor);
        contentEditBox.setFocusable(false);

        contentEditBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        contentEditBox.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(235), ScreenDims.dp2px(50)));
        contentEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter limits the box to 6 characters but not headerText, which keeps growing on
        // further digit presses. The cancel handler cuts headerText at 6 to bring the two back in
        // step.
        contentEditBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        layout.addView(contentEditBox);

        // Row numbers 1,2,3
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, ScreenDims.dp2px(1), 0, 0);

        layout.addView(buttons[0]);

        // Each digit button appends its digit to headerText, then appends the last character of
        // headerText to the box. It sets displayMode to 1, so the next C deletes just one digit.
        // Pressing 1 then 2 gives headerText "12" and box "12".
        buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "1";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); // View.OnClickListener

        // One-pixel-wide empty spacers separate the buttons in a row. setWidth takes pixels here,
        // while the C row's first spacer uses dp2px(1).
        TextView spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[1]);
        buttons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "2";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[2]);
        // Each row is added to the middle layout once its last button is in it, so rows stack in
        // the order 123, 456, 789, C0GO.
        super.middleLinearLayout.addView(layout);
        buttons[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "3";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        // Row numbers 4,5,6
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, ScreenDims.dp2px(1), 0, 0);

        layout.addView(buttons[3]);
        buttons[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "4";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); // View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[4]);
        buttons[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "5";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[5]);
        super.middleLinearLayout.addView(layout);
        buttons[5].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "6";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        // Row numbers 7,8,9
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, ScreenDims.dp2px(1), 0, 0);

        layout.addView(buttons[6]);
        buttons[6].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "7";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); // View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[7]);
        buttons[7].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "8";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[8]);
        super.middleLinearLayout.addView(layout);
        buttons[8].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "9";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); // View.OnClickListener

        // Row numbers C,0,GO
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, ScreenDims.dp2px(1), 0, 0);

        layout.addView(buttons[9]);
        // With displayMode 1 (last key was a digit), C deletes one digit and sets displayMode to
        // 0; a second C in a row clears everything. For example, headerText "123" becomes "12" and
        // then "". If the delete empties headerText, displayMode goes back to 1, so the next C
        // tries another delete.
        buttons[9].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (displayMode == 1) {
                        displayMode = 0;
                        // remove the last digit
                        if (headerText.length() > 6) {
                            tabIndex = 6;
                        } else {
                            tabIndex = headerText.length();
                        }
                        // With headerText empty, tabIndex is 0 and substring(0, -1) throws. The
                        // catch below then resets displayMode to 1 and clears the box.
                        headerText = headerText.substring(0, tabIndex - 1);
                        contentEditBox.setText(headerText);
                        if (headerText.equalsIgnoreCase("")) {
                            displayMode = 1;
                        }
                    } else {
                        contentEditBox.setText("");
                        headerText = "";
                        displayMode = 1;
                    }
                } catch (Exception ex) {
                    // headerText is left as it was here; only the box and the flag are reset.
                    displayMode = 1;
                    contentEditBox.setText("");
                }
            } // onClick
        }); // View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(ScreenDims.dp2px(1));
        spacerView.setText("");
        layout.addView(spacerView);

        layout.addView(buttons[10]);
        buttons[10].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerText += "0";
                contentEditBox.append(headerText.substring(headerText.length() - 1, headerText.length()));
                displayMode = 1;
            } // onClick
        }); //View.OnClickListener

        spacerView = new TextView(this);
        spacerView.setWidth(1);
        spacerView.setText("");
        layout.addView(spacerView);

        // Button GO
        buttons[11].setOnClickListener(new View.OnClickListener() {
            // Display the object with that reference number, otherwise display a pop up.
            public void onClick(View v) {

                // With an empty box, the lookup uses the text of activityOpenCount instead. After
                // a successful open that value is -1, so the reference becomes "-1".
                String reference = "" + activityOpenCount;
                if (!contentEditBox.getText().toString().equalsIgnoreCase("")) {
                    // The box can hold only keypad digits, at most six, so the parsed value stays
                    // within 0 to 999999.
                    activityOpenCount = Integer.parseInt(contentEditBox.getText().toString());
                    // The typed digits are looked up as they are, so "007" stays "007".
                    reference = contentEditBox.getText().toString();
                }
                // menuItem.query serves as the not-found message. Both outcomes clear the box and
                // headerText and set displayMode to 1; only a successful open also sets
                // activityOpenCount to -1.
                if (openObjectOrPrompt(SelectObjectByNumberMenuItem.this, reference, menuItem.query)) {
                    contentEditBox.setText("");
                    activityOpenCount = -1;
                    headerText = "";
                    displayMode = 1;
                } else {
                    contentEditBox.setText("");
                    headerText = "";
                    displayMode = 1;
                }
            } //onClick
        }); // View.OnClickListener


        // GO is added last, after the zero button and a spacer, completing the bottom row.
        layout.addView(buttons[11]);
        super.middleLinearLayout.addView(layout);

        spacerView = new TextView(this);
        // A 20 dp empty view pads the space below the keypad.
        spacerView.setHeight(ScreenDims.dp2px(20));
        super.middleLinearLayout.addView(spacerView);
    } // onCreate

}
