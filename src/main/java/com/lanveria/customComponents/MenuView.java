/*
 * Vertical menu that lays out MenuRow views separated by thin spacers and routes clicks, selection
 * and shortcut editing. populate inflates the container, builds each row view, attaches listeners
 * and adds an instructions banner when the first row is a shortcut. Clicking an ordinary row swaps
 * the shared selected and normal backgrounds and forwards the row key to MainActivity. Clicking or
 * focusing a shortcut row makes its editor focusedEditText. Keyboard callbacks from CustomIME then
 * edit that field directly, and every change is saved to preferences under the current shortcut's
 * key.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.CustomIME;
import com.lanveria.GraphicsUtils;
import com.lanveria.KeyboardTheme;
import com.lanveria.MainActivity;

public class MenuView extends MenuLayout implements CustomIME.KeyListener {

    /**
     * Row models passed to populate; null entries are skipped.
     */
    MenuRow[] rows;
    TextView instructionsView;
    /**
     * Gap between rows, 1/200 of the screen height, e.g. 1920 px gives 9 px.
     */
    int spacerHeight;
    OnClickListener rowClickListener;
    OnFocusChangeListener focusListener;
    /**
     * Tag of the edited shortcut row without its "shortcuts-" prefix; it completes the preference
     * key of saved edits.
     */
    String currentShortcut;
    /**
     * Target of the keyboard callbacks; null when no shortcut is being edited.
     */
    public EditText focusedEditText;
    OnClickListener shortcutClickListener;
    SharedPreferences prefs;
    /**
     * Row view that currently shows the selected background.
     */
    View selectedView;
    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Relies on MenuRow.initResources having run, since each row view uses its sizes and bitmaps.
     */
    public void populate(final Context context, MenuRow[] rows) {

        prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        spacerHeight = GraphicsUtils.screenHeight / 200;
        this.rows = rows;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so each call to populate adds another copy of the
        // layout.
        inflater.inflate(R.layout.layout_menu_view, this);
        selectedOffset = 0;
        // The lookup starts at the window's root view, not only at this view.
        LinearLayout linearLayout = (LinearLayout) this.getRootView().findViewById(R.id.menu_rows_container);

        rowClickListener = new OnClickListener() {
            public void onClick(View view) {
                // While the home screen is showing, the selection stays as it is, but the click is
                // still forwarded.
                if (!MainActivity.isHomeShowing) {
                    if(selectedView != null)
                        selectedView.
                                setBackground(new BitmapDrawable(getResources(), MenuRow.normalBackground));
                    selectedView = view;
                    // The row's top in pixels, measured within its parent.
                    selectedOffset = view.getTop();
                    view.setBackground(new BitmapDrawable(getResources(), MenuRow.selectedBackground));
                }
                MainActivity.instance.onMenuItemClicked((String) view.getTag());
            }
        };

        final String editedShortcutKey = context.getString(R.string._key_EditedShortcut_);
        // Stores every edit of a shortcut row under its own preference key
        final TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            public void afterTextChanged(Editable editable) {
                // Saved with apply under the prefix plus currentShortcut, e.g. the prefix plus "2"
                // for the row tagged "shortcuts-2"; focusEditor sets currentShortcut.
                prefs.edit().putString(editedShortcutKey+currentShortcut, editable.toString()).apply();
            }
        };
        shortcutClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                focusEditor(view, watcher);
            }
        };
        focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus is ignored here; releaseFocus clears focusedEditText on its own.
                if (hasFocus)
                    focusEditor(view, watcher);
            }
        };

        instructionsView = null;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                // The banner and its spacer are added only when the very first array element is a
                // shortcut row.
                if (i == 0 && rows[i].rowKey.startsWith("shortcuts-")) {
                    instructionsView = new TextView(context);
                    instructionsView.setLayoutParams(
                            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT));

                    instructionsView.setText(KeyboardTheme.create
                            (context).tags.get("instructions"));
                    // The theme value is parsed as a base-16 integer; a row built later sets the
                    // color to white.
                    int infoTextColor = Integer.parseInt(KeyboardTheme.create
                            (context).settings.get("infoTextColor"), 16);
                    instructionsView.setTextColor(infoTextColor);

                    // Background needs the measured size, so build it after layout
                    instructionsView.post(new Runnable() {
                        public void run() {
                            instructionsView.setBackground(new BitmapDrawable(context.getResources(),
                                    GraphicsUtils.createSegmentedBitmap(context.getResources(),
                                            instructionsView.getWidth(), instructionsView.getHeight(),
                                            R.drawable.instruction_left,R.drawable.instruction_middle,R.drawable.instruction_right)));
                        }
                    });

                    linearLayout.addView(instructionsView);
                    View spacer = new View(context);
                    spacer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
                    linearLayout.addView(spacer);
                }
                View view = rows[i].createView(inflater, getResources());
                // Shortcut rows reach focusEditor both through a click on the row and through
                // focus on their editor, and their editor is limited to one line; other rows use
                // the selection listener.
                if (rows[i].rowKey.startsWith("shortcuts-")) {
                    view.setOnClickListener(shortcutClickListener);
                    view.findViewById(R.id.one_row_left_text).setOnFocusChangeListener(focusListener);
                    ((EditText) view.findViewById(R.id.one_row_left_text)).setSingleLine();
                    ((EditText) view.findViewById(R.id.one_row_left_text)).addTextChangedListener(watcher);
                } else
                    view.setOnClickListener(rowClickListener);
                // The initial offset assumes every earlier row is rowHeight tall, e.g. index 3
                // with rowHeight 174 gives 522.
                if (rows[i].isSelected) {
                    selectedView = view;
                    selectedOffset = MenuRow.rowHeight * i;
                }
                view.setTag(rows[i].rowKey);
                // A visible ad row gets a spacer before and after it, plus the spacer every
                // visible row gets; a hidden ad row gets none.
                if (rows[i].rowKey.startsWith("nativeAd-")&&view.getVisibility()!=View.GONE) {
                    View spacer = new View(context);
                    spacer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
                    linearLayout.addView(spacer);
                }
                linearLayout.addView(view);
                if (rows[i].rowKey.startsWith("nativeAd-")&&view.getVisibility()!=View.GONE) {
                    View spacer = new View(context);
                    spacer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
                    linearLayout.addView(spacer);
                }
                // Every row that is not GONE is followed by one spacer.
                if(view.getVisibility()!=View.GONE){
                    View spacer = new View(context);
                    spacer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
                    linearLayout.addView(spacer);
                }
                // Runs for each row once the banner exists, copying that row editor's text size to
                // the banner and using the same pixel value as padding on all sides.
                if (instructionsView != null) {
                    EditText firstEt = (EditText) view.findViewById(R.id.one_row_left_text);
                    instructionsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, firstEt.getTextSize());
                    instructionsView.setTextColor(Color.WHITE);
                    int padding =(int) firstEt.getTextSize();
                    instructionsView.setPadding(padding,padding,padding,padding);
                    instructionsView.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Receives either the row view (from a click) or its editor (from focus) and takes the
     * shortcut name from that view's tag or from its parent's tag. It then focuses the editor and
     * makes it the target of keyboard input. Nothing happens while the home screen is showing.
     */
    public void focusEditor(View view, TextWatcher watcher) {
        if (!MainActivity.isHomeShowing){
            if(view.getTag() != null)
                currentShortcut = ((String) view.getTag()).substring("shortcuts-".length());
            else {
                if (view.getParent() != null) {
                    View parent = (View) view.getParent();
                    if (parent.getTag() != null)
                        currentShortcut = ((String) parent.getTag()).substring("shortcuts-".length());
                }
            }
            EditText editText;
            if (view instanceof EditText)
                editText = (EditText) view;
            else
                editText = (EditText) view.findViewById(R.id.one_row_left_text);
            editText.requestFocus();
            editText.addTextChangedListener(watcher);
            focusedEditText = editText;
        }
    }

    /**
     * After this call, keyboard callbacks do nothing until a shortcut is focused again.
     */
    public void releaseFocus() {
        if (focusedEditText != null) {
            focusedEditText.clearFocus();
            focusedEditText = null;
        }
    }

    @Override
    public void onTextCommitted(String textToCommit) {
        // Replaces the selection, or inserts at the cursor when start equals end, and puts the
        // cursor after the new text. For example, "abcd" with selection 1..3 and "X" gives "aXd"
        // with the cursor at 2. setText fires the TextWatcher, so the change is saved.
        if (focusedEditText != null && focusedEditText.isFocused()) {
            int start = focusedEditText.getSelectionStart();
            int end = focusedEditText.getSelectionEnd();
            focusedEditText.setText(focusedEditText.getText().subSequence(0, start) + textToCommit +
                    focusedEditText.getText().subSequence(end, focusedEditText.getText().length()));
            focusedEditText.setSelection(start + textToCommit.length());
            updateCapsMode();
        }
    }

    @Override
    public void onDeleteCount(int deleteLength) {
        if (focusedEditText != null && focusedEditText.isFocused()) {
            int start = focusedEditText.getSelectionStart();
            int end = focusedEditText.getSelectionEnd();
            String newText = "";
            if (start != end) {
                newText = focusedEditText.getText().subSequence(0, start).toString() + focusedEditText.getText().subSequence(end, focusedEditText.getText().length());
                focusedEditText.setText(newText);
                focusedEditText.setSelection(start);
            } else {
                deleteLength = CustomIME.deleteLengthBefore(focusedEditText.getText(), start);
                // Deletes only when at least deleteLength characters come before the cursor, so
                // nothing happens at position 0.
                if (start > deleteLength - 1) {
                    newText = focusedEditText.getText().subSequence(0, start - deleteLength).toString() + focusedEditText.getText().subSequence(end, focusedEditText.getText().length());
                    focusedEditText.setText(newText);
                    focusedEditText.setSelection(start - deleteLength);
                }
            }
            updateCapsMode();
        }
    }

    @Override
    public void onCursorMoved(float fracCursorPosX) {
        if (focusedEditText != null && focusedEditText.isFocused()) {
            // CustomIME maps the horizontal fraction to a character offset in the text.
            int offset = CustomIME.offsetForFraction(focusedEditText.getText(), fracCursorPosX);
            focusedEditText.setSelection(offset);
            updateCapsMode();
        }
    }

    // Empty text or a sentence start turns on automatic capitalization
    private void updateCapsMode(){
        Editable text = focusedEditText.getText();
        int textLength = text.length();
        // Yields the sentences flag when the cursor is at a sentence start, and 0 otherwise.
        int capsMode = TextUtils.getCapsMode(text.subSequence(0, textLength),
                focusedEditText.getSelectionStart(), InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (textLength == 0) {
            capsMode = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        // Turns auto-capitalize on the keyboard held by MainActivity on or off to match.
        MainActivity.instance.checkInputMethod.setAutoCapitalize(capsMode == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
}
