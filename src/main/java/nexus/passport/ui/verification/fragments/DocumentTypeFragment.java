/*
 * Builds a scrollable screen of verification document rows plus a start button. Each row shows an
 * icon picked by the document type's name and a status dot coloured by its status. setDocuments
 * stores its arguments in fields and builds rows only once passLyt exists, and onCreateView
 * replays those stored values, so data may arrive before or after the view is created. Row taps
 * and button taps go to an OnSelectDocType listener.
 */
package nexus.passport.ui.verification.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import nexus.appui.Theme;
import nexus.appui.ui.BaseFragment;
import nexus.appui.utils.ViewUtils;
import nexus.passport.R;
import nexus.passport.methods.DocumentGetSets;
import nexus.passport.ui.rows.RowPassportItem;

public class DocumentTypeFragment  extends BaseFragment {
    private static final String TAG = DocumentTypeFragment.class.getSimpleName();

    /**
     * Read at click time, not when rows are built, so a listener set after setDocuments still
     * receives clicks; while null, clicks are ignored.
     */
    private OnSelectDocType listener;
    private LinearLayout passLyt;
    private Button startBtn;
    /**
     * Kept together with showStart so that onCreateView can build rows passed in before the view
     * existed.
     */
    private ArrayList<DocumentGetSets.DocumentType> types;
    private boolean showStart = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        int padding15dp = Theme.dp(15);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(ViewUtils.scrollMatchMatch());

        LinearLayout viewLayout = new LinearLayout(getContext());
        scrollView.addView(viewLayout, ViewUtils.scrollMatchMatch());
        viewLayout.setBackgroundColor(getTheme().getColor("key_mainBackground"));
        viewLayout.setOrientation(LinearLayout.VERTICAL);
        viewLayout.setPadding(padding15dp, padding15dp, padding15dp, padding15dp);

        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.ic_welcome1);
        LinearLayout.LayoutParams imLp = ViewUtils.linearParams(180, 180);
        imLp.gravity = Gravity.CENTER_HORIZONTAL;
        imLp.setMargins(0, Theme.dp(50), 0, Theme.dp(40));
        viewLayout.addView(image, imLp);

        passLyt = new LinearLayout(getContext());
        viewLayout.addView(passLyt, ViewUtils.linearMatchWrap());
        passLyt.setOrientation(LinearLayout.VERTICAL);

        startBtn = new Button(getContext());
        startBtn.setTextColor(Color.WHITE);
        startBtn.setText(R.string.start);
        startBtn.setTypeface(Theme.font_2);
        startBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_primaryColor"), Theme.dp(3)));
        LinearLayout.LayoutParams btnLp = ViewUtils.linearParams(LinearLayout.LayoutParams.WRAP_CONTENT, Theme.dp(40), 0f);
        btnLp.setMargins(0, Theme.dp(30), 0, 0);
        btnLp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        viewLayout.addView(startBtn, btnLp);
        startBtn.setOnClickListener((v)->{
            if (listener != null) listener.onStartProcess();
        });


        // Replays the last setDocuments call. If none has happened yet, types is null, so no rows
        // are built, and the button is hidden because showStart defaults to false.
        setDocuments(types, showStart);

        return scrollView;
    }

    public void setListener(OnSelectDocType listener) {
        this.listener = listener;
    }

    /**
     * Both values are stored even when the view does not exist yet. A null list leaves any
     * existing rows in place but still updates the button's visibility.
     */
    public void setDocuments(ArrayList<DocumentGetSets.DocumentType> types, boolean showStartContents) {
        this.types = types;
        this.showStart = showStartContents;
        if (passLyt != null && types != null) {
            int padding15dp = Theme.dp(15);

            // Every row shares this one LayoutParams object, which gives each a 15dp bottom gap.
            LinearLayout.LayoutParams cardLp = ViewUtils.linearMatchWrap();
            cardLp.setMargins(0, 0, 0, padding15dp);

            // Clearing first makes repeated calls replace the rows instead of appending
            // duplicates.
            passLyt.removeAllViews();
            for (DocumentGetSets.DocumentType dt: types) {
                RowPassportItem passportItem = new RowPassportItem(getContext());
                passLyt.addView(passportItem, cardLp);
                passportItem.tvName.setText(dt.getInfo().getTitle());
                passportItem.tvDesc.setText(dt.getInfo().getShortDesc());
                passportItem.arrow.setImageResource(R.drawable.ic_info_black_24dp);
                // equals is called on getName(), so each type needs a non-null name. Any name not
                // matched below falls back to the front ID card icon.
                if (dt.getName().equals("ID_CARD_FRONT")) passportItem.imageView.setImageResource(R.drawable.ic_id_card);
                else if (dt.getName().equals("ID_CARD_BACK")) passportItem.imageView.setImageResource(R.drawable.ic_id_card_back);
                else if (dt.getName().equals("PASSPORT_FRONT")) passportItem.imageView.setImageResource(R.drawable.ic_old_passport);
                else if (dt.getName().equals("SELFIE")) passportItem.imageView.setImageResource(R.drawable.ic_selfie);
                else passportItem.imageView.setImageResource(R.drawable.ic_id_card);

                // getStatus() must also be non-null. APPROVED gives green, REJECTED red, NONE gray
                // and SUBMITTED an opaque custom colour; any other status gives black.
                if (dt.getStatus().equals("APPROVED")) {
                    passportItem.imgState.setBackground(ViewUtils.getCircle(Color.GREEN));
                } else if (dt.getStatus().equals("REJECTED")) {
                    passportItem.imgState.setBackground(ViewUtils.getCircle(Color.RED));
                } else if (dt.getStatus().equals("NONE")) {
                    passportItem.imgState.setBackground(ViewUtils.getCircle(Color.GRAY));
                } else if (dt.getStatus().equals("SUBMITTED")) {
                    passportItem.imgState.setBackground(ViewUtils.getCircle(0xfff17e00));
                } else {
                    passportItem.imgState.setBackground(ViewUtils.getCircle(Color.BLACK));
                }

                // Each lambda captures its own loop element, so a tap reports the document type of
                // that row.
                passportItem.setOnClickListener((v)-> {
                    if (listener != null) listener.onDocumentClick(dt);
                });
            }
        }

        // startBtn is null until onCreateView runs, which then applies the stored flag itself.
        if (startBtn != null) {
            startBtn.setVisibility(showStart ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Implemented by the host. Clicks are delivered to it through setListener.
     */
    public interface OnSelectDocType {
        void onDocumentClick(DocumentGetSets.DocumentType documentType);
        void onStartProcess();
    }

}
