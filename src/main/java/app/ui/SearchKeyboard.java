/*
 * Builds an on-screen keyboard, worked with the D-pad, in a dialog that edits a given EditText and
 * shows a live preview of its text; its letter keys can be relabelled between Latin and Arabic.
 * The constructor lays out four letter rows and a row of action keys, fills in the labels, then
 * creates the window. Every edit goes through deleteLast or appendText, which change the EditText
 * and then call refreshPreview so the preview stays in step. updateKeyLabels relabels the existing
 * keys in place instead of rebuilding them.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kj.glassiptv.R;

import java.util.ArrayList;

public final class SearchKeyboard {
    public final Activity activity;
    public boolean arabicMode;
    public final Dialog dialog;
    public final EditText input;
    public final ArrayList<TextView> keys = new ArrayList<>();
    public final TextView languageButton;
    public final Runnable onDone;
    public final TextView previewView;

    public SearchKeyboard(Activity activity, EditText editText, Runnable runnable, boolean showSave) {
        this.activity = activity;
        this.input = editText;
        this.onDone = runnable;
        // The saved language is read before any key exists, so the first updateKeyLabels shows the
        // right alphabet.
        this.arabicMode = ProviderStore.getAppPrefs(activity).getBoolean("kb_arabic", false);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-233564127);
        gradientDrawable.setCornerRadius(dp(16));
        linearLayout.setBackground(gradientDrawable);
        TextView textView = new TextView(activity);
        this.previewView = textView;
        textView.setTextColor(-1);
        this.previewView.setTextSize(2, 20.0f);
        this.previewView.setSingleLine(true);
        this.previewView.setPadding(dp(6), 0, dp(6), dp(2));
        linearLayout.addView(this.previewView);
        TextView textView2 = new TextView(activity);
        textView2.setText("◀◀  delete    ▶▶  space    ▶❚❚  search    hold ⌫  clear all    BACK  close");
        textView2.setTextColor(-7563610);
        textView2.setTextSize(2, 11.0f);
        textView2.setPadding(dp(6), 0, dp(6), dp(8));
        linearLayout.addView(textView2);
        // Keys are created from the Latin row lengths only, in row order. updateKeyLabels later
        // fills them by one flat index, so the Arabic rows must not hold more labels in total than
        // there are keys, or keys.get fails.
        for (int row = 0; row < 4; ++row) {
            LinearLayout linearLayout2 = new LinearLayout(this.activity);
            linearLayout2.setOrientation(0);
            linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, dp(44)));
            for (int col = 0; col < RecordingManager.latinKeys[row].length; ++col) {
                // Each letter key starts blank, and its listener is given its row and column.
                this.keys.add(addKey(linearLayout2, "", 1, new KeypadKeyClickListener(this, row, col)));
            }
        }
        LinearLayout linearLayout3 = new LinearLayout(this.activity);
        linearLayout3.setOrientation(0);
        linearLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, dp(44)));
        // Space has weight 3 and the other action keys weight 2, so it is half again as wide as
        // each of them.
        addKey(linearLayout3, "␣  Space", 3, new KeypadButtonClickListener(this, 0));
        ((TextView) addKey(linearLayout3, "\u232b", 2, new KeypadButtonClickListener(this, 1))).setOnLongClickListener(new LongClickHandler(this, editText, 2));
        this.languageButton = addKey(linearLayout3, "", 2, new ClickHandler2(this, activity, 12));
        addKey(linearLayout3, "⌨  Fire TV", 2, new KeypadButtonClickListener(this, 2));
        // The Save key exists only when showSave is true; its listener gets the activity and the
        // EditText, not this keyboard.
        if (showSave) {
            addKey(linearLayout3, "★  Save", 2, new ClickHandler2(activity, editText, 13));
        }
        addKey(linearLayout3, "✓  Search", 2, new KeypadButtonClickListener(this, 3));
        // These calls need fields set above: updateKeyLabels writes languageButton and
        // refreshPreview writes previewView, so both must run after those views exist.
        updateKeyLabels();
        refreshPreview();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        this.dialog = dialog;
        dialog.requestWindowFeature(1);
        dialog.setContentView(linearLayout);
        dialog.setOnKeyListener(new DialogKeyListener(this, 1));
        Window window = dialog.getWindow();
        // The window gets a transparent background and no dimming, then a fixed 560 dp width, a
        // content-sized height and a 12 dp offset from the edges chosen by the gravity.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(8388691);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.x = dp(12);
            attributes.y = dp(12);
            attributes.width = dp(560);
            attributes.height = -2;
            window.setAttributes(attributes);
        }
        dialog.setOnShowListener(new KeypadShowFocusListener(this));
    }

    public final void deleteLast() {
        String strTrim = this.input.getText().toString();
        if (strTrim.isEmpty()) {
            return;
        }
        // Removes one whole code point rather than one char, so a surrogate pair is never split:
        // for "ab" followed by an emoji (length 4), offsetByCodePoints(4, -1) is 2 and the text
        // becomes "ab".
        this.input.setText(strTrim.substring(0, strTrim.offsetByCodePoints(strTrim.length(), -1)));
        refreshPreview();
    }

    public final int dp(int i) {
        // Scales by screen density and rounds: at density 1.5, dp(14) is 21 pixels.
        return Math.round(i * this.activity.getResources().getDisplayMetrics().density);
    }

    public final TextView addKey(LinearLayout linearLayout, String str, int i, View.OnClickListener onClickListener) {
        Context context = this.activity;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setGravity(17);
        textView.setTextColor(-1);
        textView.setTextSize(2, 17.0f);
        textView.setSingleLine(true);
        textView.setFocusable(true);
        textView.setClickable(true);
        textView.setOnClickListener(onClickListener);
        StateListDrawable stateListDrawable = new StateListDrawable();
        TypedValue typedValue = new TypedValue();
        int[] focusedState = {android.R.attr.state_focused};
        int color = -12747777;
        // Focused keys take the theme's colour when the theme defines it
        if (context.getTheme().resolveAttribute(R.attr.gIptvAccent, typedValue, true)) {
            color = typedValue.data;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(8));
        // The focused drawable is added before the empty-state entry because a StateListDrawable
        // uses the first state that matches, and an empty state matches every view.
        stateListDrawable.addState(focusedState, gradientDrawable);
        int[] iArr = new int[0];
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setColor(654311423);
        gradientDrawable2.setCornerRadius(dp(8));
        stateListDrawable.addState(iArr, gradientDrawable2);
        textView.setBackground(stateListDrawable);
        // Zero width with weight i makes the row share its width in proportion to the weights; the
        // 2 dp margins on every side keep keys apart.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, i);
        int iDp = dp(2);
        layoutParams.setMargins(iDp, iDp, iDp, iDp);
        linearLayout.addView(textView, layoutParams);
        return textView;
    }

    public final void updateKeyLabels() {
        String[][] strArr = this.arabicMode ? RecordingManager.arabicKeys : RecordingManager.latinKeys;
        int i = 0;
        for (String[] row : strArr) {
            for (String text : row) {
                this.keys.get(i).setText(text);
                i++;
            }
        }
        // The language button shows the name of the layout it switches to, not the current one.
        this.languageButton.setText(this.arabicMode ? "ABC" : "عربي");
    }

    public final void appendText(String str) {
        String strTrim = this.input.getText().toString();
        // A space is dropped when the text is empty or already ends in one, so there are no
        // leading or doubled spaces; any other string is always appended.
        if (str.equals(" ") && (strTrim.isEmpty() || strTrim.endsWith(" "))) {
            return;
        }
        this.input.append(str);
        refreshPreview();
    }

    public final void refreshPreview() {
        this.input.setSelection(this.input.length());
        CharSequence charSequenceTrim = this.input.getText();
        // Empty text shows a placeholder in a dimmer colour; otherwise the text is shown with a
        // bar glyph that acts as a cursor.
        String pointText = charSequenceTrim.length() == 0 ? "Type to search" : ((Object) charSequenceTrim) + "▏";
        this.previewView.setText(pointText);
        this.previewView.setTextColor(charSequenceTrim.length() == 0 ? -10721673 : -1);
    }

}
