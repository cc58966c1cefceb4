/*
 * Builds a phone-style numeric keypad as a vertical stack of four equal-height rows of three
 * equal-width cells: digits 1 to 9, then a fingerprint button, the 0 key and a backspace button.
 * Each digit key appends its number to the EditText passed in, and backspace trims that text's
 * last character. The same EditText is shared by every key listener, and a null EditText turns all
 * keys into no-ops. The fingerprint image is exposed but gets no click handler here, so the caller
 * must attach one.
 */
package us.jalrelin.app.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.R;
import us.jalrelin.app.ui.widgets.rows.RowPassCode;
import us.jalrelin.app.utils.AndroidUtils;

/**
 * Custom number keyboard that types into the given EditText.
 */
public class CustomNumberKeys extends LinearLayout {

    /**
     * Public so the owner can attach the biometric click handler; it stays in the layout even when
     * hidden.
     */
    public ImageView imgFinger;
    private final EditText editText;
    private boolean showBio = false;
    /**
     * Letters for keys 2 to 9, indexed by digit minus 2, so key 2 gets "ABC" and key 9 gets
     * "WXYZ".
     */
    private final String[] symbols = new String[] {
            "ABC" , "DEF" , "GHI" , "JKL" , "MNO" , "PQRS" , "TUV" , "WXYZ"};

    /**
     * The showBio flag must be stored before init runs, since init reads it to set the fingerprint
     * visibility.
     */
    public CustomNumberKeys(Context ctx, boolean showBio, EditText editText) {
        super(ctx);
        this.showBio = showBio;
        this.editText = editText;
        init(ctx);
    }

    void init(Context ctx) {
        int margin = AndroidUtils.dp(25);
        int padding = AndroidUtils.dp(40);

        setOrientation(VERTICAL);
        setPadding(padding, margin , padding, padding);


        // Zero height with weight 1 splits the height evenly across the four rows, and zero width
        // with weight 1 splits each row into three equal cells. Each params object is reused for
        // every row or cell.
        LinearLayout.LayoutParams nLp = ViewUtils.linearParams(LayoutParams.MATCH_PARENT,0,1);
        LinearLayout.LayoutParams cLp = ViewUtils.linearParams(0, LayoutParams.MATCH_PARENT, 1);

        LinearLayout codeLineLyt = new LinearLayout(ctx);
        this.addView(codeLineLyt, nLp);

        // Digits fill the current row, and after keys 3 and 6 a fresh row is started, giving rows
        // 1-3, 4-6 and 7-9.
        for(int i = 1 ; i <= 9 ; i++) {
            RowPassCode rowCode = new RowPassCode(ctx);
            codeLineLyt.addView(rowCode, cLp);
            rowCode.numberTv.setText(String.valueOf(i));
            // Key 1 has no letters, so it skips the lookup that would otherwise index symbols at
            // -1.
            if(i > 1) {
                rowCode.symbolTv.setText(symbols[i - 2]);
            }

            rowCode.setOnClickListener(getKeyListener(i));

            if(i == 3 || i == 6) {
                codeLineLyt = new LinearLayout(ctx);
                this.addView(codeLineLyt, nLp);
            }
        }

        LinearLayout lastLineLyt = new LinearLayout(ctx);
        this.addView(lastLineLyt, nLp);

        FrameLayout fingerLyt = new FrameLayout(ctx);
        lastLineLyt.addView(fingerLyt, cLp);
        imgFinger = new ImageView(ctx);
        imgFinger.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx));
        imgFinger.setClickable(true);
        // INVISIBLE rather than GONE keeps the empty cell, so 0 stays in the middle column when
        // biometrics are off.
        imgFinger.setVisibility(showBio ? View.VISIBLE : View.INVISIBLE);
        imgFinger.setColorFilter(Theme.INSTANCE.getColor("key_rowTextBlack"));
        imgFinger.setImageResource(R.drawable.ic_fingerprint);
        fingerLyt.addView(imgFinger, ViewUtils.frameParams(30,30, Gravity.CENTER));


        RowPassCode rowCode = new RowPassCode(ctx);
        lastLineLyt.addView(rowCode, cLp);
        rowCode.numberTv.setText("0");
        rowCode.symbolTv.setText("+");
        rowCode.setOnClickListener(getKeyListener(0));

        FrameLayout removeLyt = new FrameLayout(ctx);
        lastLineLyt.addView(removeLyt, cLp);
        ImageView imgRemove = new ImageView(ctx);
        imgRemove.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx));
        imgRemove.setClickable(true);
        imgRemove.setPadding(AndroidUtils.dp(2),0,AndroidUtils.dp(2),0);
        imgRemove.setColorFilter(Theme.INSTANCE.getColor("key_rowTextBlack"));
        imgRemove.setImageResource(R.drawable.ic_backspace_black_24dp);

        removeLyt.addView(imgRemove, ViewUtils.frameParams(30,30, Gravity.CENTER));

        // With more than one character, the last one is deleted from the Editable and written
        // back. With one or zero characters, the field is simply cleared, so pressing backspace on
        // an empty field is harmless.
        imgRemove.setOnClickListener(v -> {
            if(editText != null) {
                int length = editText.getText().length();
                if(length > 1) {
                    editText.setText(editText.getText().delete(length - 1, length));
                } else {
                    editText.setText("");
                }
            }
        });
    }

    private OnClickListener getKeyListener(int number) {
        return v -> {
            if(editText != null) {
                // Appends the digit to the current text, for example "12" plus 3 gives "123";
                // Locale.US keeps %d in ASCII digits whatever the device locale.
                editText.setText(String.format(Locale.US, "%s%d",editText.getText().toString() , number));
            }
        };
    }

   public interface ClickListener {

        void onClick(int number);
    }
}
