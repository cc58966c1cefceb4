/*
 * Shows a header image and title, then a list of document types that the caller fills in
 * afterwards. onCreateView creates the passLyt container, and setDocuments appends one
 * RowPassportItem per DocumentSet to it, so setDocuments can only work once the view exists. Each
 * row hands its own DocumentSet to whatever OnSelectPassport listener is set at the moment of the
 * click.
 */
package nexus.passport.ui.verification.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.ui.BaseFragment;
import nexus.appui.utils.ViewUtils;
import nexus.passport.R;
import nexus.passport.methods.DocumentGetSets;
import nexus.passport.ui.rows.RowPassportItem;

public class PassportTypesFragment extends BaseFragment{

    private static final String TAG = PassportTypesFragment.class.getSimpleName();

    /**
     * Created in onCreateView and null until then, so a setDocuments call made before the view
     * exists would fail at addView.
     */
    private LinearLayout passLyt;
    /**
     * Read when a row is clicked rather than when rows are built, so the listener may be set
     * before or after setDocuments. Clicks are ignored while it is null.
     */
    private OnSelectPassport listener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        Typeface typeface = Theme.font_2;
        int dp15 = Theme.dp(15);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(ViewUtils.linearMatchMatch());
        layout.setBackgroundColor(getTheme().getColor("key_mainBackground"));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp15, dp15, dp15, dp15);

        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.ic_passports);
        LinearLayout.LayoutParams imLp = ViewUtils.linearParams(180, 180);
        imLp.gravity = Gravity.CENTER_HORIZONTAL;
        imLp.setMargins(0, Theme.dp(50), 0, Theme.dp(40));
        layout.addView(image, imLp);

        TextView tvType = new TextView(getContext());
        layout.addView(tvType, ViewUtils.linearMatchWrap());
        tvType.setTypeface(typeface, Typeface.BOLD);
        tvType.setText(R.string.doc_type);
        tvType.setTextColor(getTheme().getColor("key_rowTextBlack"));
        tvType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvType.setPadding(0, 0, 0, Theme.dp(20));

        passLyt = new LinearLayout(getContext());
        layout.addView(passLyt, ViewUtils.linearMatchWrap());
        passLyt.setOrientation(LinearLayout.VERTICAL);

        return layout;
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
    }

    public void setListener(OnSelectPassport listener) {
        this.listener = listener;
    }

    public void setDocuments(DocumentGetSets.DocumentSet[] documentSet){
        // One layout params object, with a bottom gap under each card, is passed to every row
        // added in this call.
        LinearLayout.LayoutParams cardLp = ViewUtils.linearMatchWrap();
        cardLp.setMargins(0, 0, 0, Theme.dp(15));

        // Rows are only appended, never cleared, so calling this twice shows every set twice. An
        // empty array adds nothing.
        for (DocumentGetSets.DocumentSet set : documentSet) {
            RowPassportItem passportItem = new RowPassportItem(getContext());
            passLyt.addView(passportItem, cardLp);

            passportItem.tvName.setText(set.getName());
            passportItem.tvDesc.setText(set.getNote());
            // This is a case-sensitive substring test. A name such as "National ID" gets the ID
            // card icon, while "Passport" or "id card" gets the passport icon.
            passportItem.imageView.setImageResource(set.getName().contains("ID")
                    ? R.drawable.ic_id_card : R.drawable.ic_old_passport);
            passportItem.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPassportClick(set);
                }
            });
        }
    }

    public interface OnSelectPassport{
        void onPassportClick(DocumentGetSets.DocumentSet passportName);
    }
}
