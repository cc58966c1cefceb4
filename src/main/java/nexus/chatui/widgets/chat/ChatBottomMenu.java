/*
 * Builds and shows a bottom-sheet attachment menu whose rows depend on three flags and whose taps
 * go to a delegate callback. show() first collects MenuItem records, each holding string and
 * drawable resource ids and a click listener. It then turns each record into a RowMenuItem inside
 * a vertical layout, placing a divider between rows. A tapped row dismisses the sheet and then
 * runs its listener, and every call to show() builds and stores a new dialog.
 */
package nexus.chatui.widgets.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;
import nexus.chatui.widgets.rows.RowMenuItem;

public class ChatBottomMenu {
    private final Context context;
    private final ChatBottomMenuDelegate delegate;
    /**
     * Reassigned on every show() call; the row click handlers read this field when clicked, not
     * when built.
     */
    public BottomSheetDialog sheetDialog;

    public ChatBottomMenu(Context context, ChatBottomMenuDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * Row order is fixed: camera, video, gallery and file only when showMedia is set, then contact
     * and location always, then SMS and payment by their flags. For example, all three false gives
     * two rows and one divider.
     */
    public void show(boolean showMedia, boolean showSms, boolean showPayment) {
        Theme theme = Theme.INSTANCE;
        ArrayList<MenuItem> items = new ArrayList<>();
        if(showMedia) {
            items.add(new MenuItem(R.string.camera, R.string.take_and_send_img, R.drawable.ic_back_camera_black_24dp, v -> delegate.onCameraClick()));
            items.add(new MenuItem(R.string.video, R.string.take_and_send_vid, R.drawable.ic_local_movies_black_24dp, v -> delegate.onVideoClick()));
            items.add(new MenuItem(R.string.gallery, R.string.send_media, R.drawable.ic_photo_black_24dp, v -> delegate.onGalleryClick()));
            items.add(new MenuItem(R.string.file, R.string.send_file, R.drawable.ic_file, v -> delegate.onFileClick()));
        }
        items.add(new MenuItem(R.string.contact, R.string.send_contact, R.drawable.ic_person_black_24dp, v -> delegate.onContactClick()));
        items.add(new MenuItem(R.string.location, R.string.send_location, R.drawable.ic_place_black_24dp, v -> delegate.onLocationClick()));
        if(showSms) items.add(new MenuItem(R.string.sms, R.string.send_sms_phone, R.drawable.ic_sms2, v -> delegate.onSMSClick()));
        if(showPayment) items.add(new MenuItem(R.string.payment, R.string.send_receive_payment, R.drawable.ic_payment_24dp, v -> delegate.onPaymentClick()));
        int padding = Theme.dp(10);

        sheetDialog = new BottomSheetDialog(context, nexus.appui.R.style.SheetDialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setBackground(ViewUtils.getRect(theme.getColor("key_blockView"), Theme.dp(15), Theme.dp(15),0, 0));
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout frameTitle = new FrameLayout(context);
        frameTitle.setPadding(0, Theme.dp(4), 0, 0);
        layout.addView(frameTitle, ViewUtils.linearMatchMatch());

        TextView tvTittle = new TextView(context);
        frameTitle.addView(tvTittle, ViewUtils.frameMatchWrap());
        tvTittle.setTypeface(Theme.font_2, Typeface.BOLD);
        tvTittle.setGravity(Gravity.CENTER);
        // The title is configured but hidden with GONE, so it takes no space and only frameTitle's
        // 4dp top padding shows above the rows.
        tvTittle.setVisibility(View.GONE);
        tvTittle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvTittle.setTextColor(theme.getColor("key_primaryColor"));
        tvTittle.setPadding(padding, padding, padding , padding);
        tvTittle.setText(R.string.select_object_send);

        LinearLayout contentLyt = new LinearLayout(context);
        contentLyt.setOrientation(LinearLayout.VERTICAL);
        layout.addView(contentLyt, ViewUtils.linearMatchWrap());

        // Counts rows handled so far so the divider check can spot the last one; n items give n-1
        // dividers.
        int i = 0;
        for (MenuItem item : items) {
            i++;
            RowMenuItem rowItem = new RowMenuItem(context);
            contentLyt.addView(rowItem, ViewUtils.linearMatchWrap());
            rowItem.nameTv.setText(item.name);
            rowItem.descTv.setText(item.description);
            rowItem.image.setImageResource(item.icon);
            // The sheet is dismissed before the delegate callback runs, so the menu is already
            // closing when the chosen action starts.
            rowItem.setOnClickListener(v -> {
                sheetDialog.dismiss();
                item.listener.onClick(v);
            });

            // divider between rows, none after the last one
            if(i < items.size()) {
                View line = new View(context);
                line.setBackgroundColor(theme.getColor("key_dividerGrey"));
                // Width -1 equals MATCH_PARENT, so the line spans the row minus the 70dp left
                // indent set below.
                LinearLayout.LayoutParams lLp = ViewUtils.linearParams(-1, 1, 0);
                lLp.setMargins(Theme.dp(70), 0, 0, 0);
                contentLyt.addView(line, lLp);
            }
        }

        sheetDialog.setContentView(layout);
        BottomSheetBehavior behavior = sheetDialog.getBehavior();
        // The expanded state is requested before show() so the full list appears without the user
        // dragging the sheet up.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sheetDialog.show();
        // getWindow() can return null, so window tweaks are applied only when a window exists.
        if (sheetDialog.getWindow() != null) {
            sheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            sheetDialog.getWindow().setNavigationBarColor(theme.getColor("key_whiteBackground"));
        }
    }

    /**
     * There is one callback per possible row; onSMSClick and onPaymentClick can fire only if
     * show() was called with the matching flag set.
     */
    public interface ChatBottomMenuDelegate{
        void onCameraClick(); void onVideoClick(); void onGalleryClick(); void onFileClick();
        void onContactClick(); void onLocationClick(); void onSMSClick(); void onPaymentClick();
    }

    /**
     * name and description are string resource ids and icon is a drawable id, passed straight to
     * setText and setImageResource.
     */
    public static class MenuItem{
        public int name, description, icon;
        public OnClickListener listener;

        public MenuItem(int name, int description, int icon, OnClickListener listener) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.listener = listener;
        }
    }
}
