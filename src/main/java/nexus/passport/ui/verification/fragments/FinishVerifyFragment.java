/*
 * Builds a finish screen entirely in code. A full-size frame holds a top-aligned vertical column
 * with an image and a message, and a close button floats over the frame's bottom centre. The
 * message joins a localized description with the website URL from the current account's config, so
 * that account and config must be available when the view is created. Pressing the button ends the
 * hosting activity rather than removing only this fragment.
 */
package nexus.passport.ui.verification.fragments;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.ui.BaseFragment;
import nexus.appui.utils.ViewUtils;
import nexus.core.NCPCore;
import nexus.passport.R;

public class FinishVerifyFragment extends BaseFragment{

    private final static String TAG = "NgnPassportsFragment";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        Typeface typeface = Theme.font_2;
        int dp15 = Theme.dp(15);

        FrameLayout frame = new FrameLayout(getContext());
        frame.setLayoutParams(ViewUtils.frameMatchMatch());

        LinearLayout layout = new LinearLayout(getContext());
        // The column is only as tall as its content inside the frame. The button is added to the
        // frame, not to the column, so it stays pinned to the bottom however long the text runs.
        frame.addView(layout, ViewUtils.frameMatchWrap());
        layout.setBackgroundColor(getTheme().getColor("key_mainBackground"));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp15, dp15, dp15, dp15);

        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.ic_welcome1);
        LinearLayout.LayoutParams imLp = ViewUtils.linearParams(180, 180);
        imLp.gravity = Gravity.CENTER_HORIZONTAL;
        imLp.setMargins(0, Theme.dp(50), 0, Theme.dp(40));
        layout.addView(image, imLp);

        TextView tvType = new TextView(getContext());
        layout.addView(tvType, MATCH_PARENT, WRAP_CONTENT);
        tvType.setTypeface(typeface);
        // The "%s %s" pattern puts exactly one space between the description and the URL. A null
        // URL would appear as the text "null", because that is how String.format renders a null
        // argument.
        tvType.setText(String.format("%s %s", getString(R.string.verify_finish_desc),
                NCPCore.getInstance().getCurrentAccount().getConfig().getAppWebsiteUrl()));
        tvType.setTextColor(getTheme().getColor("key_rowTextBlack"));
        tvType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvType.setGravity(Gravity.CENTER);
        tvType.setPadding(0, 0, 0, Theme.dp(18));

        Button okBtn = new Button(getContext());

        okBtn.setTextColor(Color.WHITE);
        okBtn.setText(R.string.close);
        okBtn.setTypeface(Theme.font_2);
        okBtn.setPadding(Theme.dp(25), 0, Theme.dp(25), 0);
        okBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_primaryColor"), Theme.dp(20)));

        FrameLayout.LayoutParams snLp = ViewUtils.frameNoDp(WRAP_CONTENT, Theme.dp(45), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        snLp.bottomMargin = Theme.dp(25);

        frame.addView(okBtn, snLp);

        // finish() closes the whole activity, so this button leaves every fragment hosted there at
        // once.
        okBtn.setOnClickListener(view -> requireActivity().finish());

        return frame;
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
    }
}
