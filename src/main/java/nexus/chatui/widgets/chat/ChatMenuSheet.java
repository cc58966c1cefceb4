/*
 * A bottom-sheet dialog with an optional row of quick-reaction emojis above a list of menu items.
 * The constructor builds the whole view through init. showDialog then stores the listener, wires
 * the adapter's item clicks and shows the sheet. Emoji taps, the add button and item taps all
 * dismiss the sheet first and then report to the SelectMenuListener.
 */
package nexus.chatui.widgets.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import nexus.appui.R;
import nexus.appui.Theme;
import nexus.appui.recycler.SpaceItemDecoration;
import nexus.appui.ui.SelectMenuItem;
import nexus.appui.utils.SelectMenuAdapter;
import nexus.appui.utils.SelectMenuListener;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.ChatConstants;

public class ChatMenuSheet extends BottomSheetDialog {
    public static final String TAG = ChatMenuSheet.class.getSimpleName();
    private boolean showEmoji;
    /**
     * The current reaction; it is highlighted in the row and may take the last default slot.
     */
    private String emoji;
    private SelectMenuAdapter adapter;
    private SelectMenuListener listener;
    private ArrayList<SelectMenuItem> items;

    private Theme theme = Theme.INSTANCE;

    public ChatMenuSheet(@NonNull Context ctx, String emoji, ArrayList<SelectMenuItem> items, boolean showEmoji) {
        super(ctx, R.style.SheetDialog);
        this.items = items;
        this.emoji = emoji;
        this.showEmoji = showEmoji;
        init(ctx);
    }

    void init(Context ctx){
        int padding = Theme.dp(10);
        LinearLayout root = new LinearLayout(ctx);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(ViewUtils.getRect(theme.getColor("key_blockView"), Theme.dp(15), Theme.dp(15),0, 0));

        LinearLayout emojiLyt = new LinearLayout(ctx);
        emojiLyt.setOrientation(LinearLayout.HORIZONTAL);
        emojiLyt.setGravity(Gravity.CENTER_HORIZONTAL);
        emojiLyt.setPadding(0, padding, 0, padding);
        // The emoji row and its click handlers are built even when showEmoji is false; they are
        // only hidden.
        emojiLyt.setVisibility(showEmoji ? View.VISIBLE : View.GONE);
        root.addView(emojiLyt, ViewUtils.linearMatchWrap());
        if (showEmoji) {
            View dv = new View(ctx);
            dv.setBackgroundColor(theme.getColor("key_dividerGrey"));
            root.addView(dv, ViewUtils.linearParams(-1, 1, 0));
        }
        // the current reaction takes the last slot if it isn't among the defaults
        String[] emojies = ChatConstants.getEmojies().clone();
        // Works on the clone, so writing the last slot leaves the array from getEmojies untouched;
        // a null or empty emoji keeps the defaults, and one already in the list is only
        // highlighted.
        if (!TextUtils.isEmpty(emoji)){
            boolean replace = true;
            for (String item : emojies)
                if (emoji.equals(item)) {
                    replace = false;
                    break;
                }
            if (replace)
                emojies[emojies.length - 1] = emoji;
        }

        // Zero width with weight 1 makes every emoji slot and the add button share the row
        // equally; -2 equals WRAP_CONTENT.
        LinearLayout.LayoutParams emLytLp = ViewUtils.linearParams(0, -2, 1);
        FrameLayout.LayoutParams emLp = ViewUtils.frameParams(38, 38, Gravity.CENTER);

        for (String emoji : emojies) {
            FrameLayout frame = new FrameLayout(ctx);
            emojiLyt.addView(frame, emLytLp);

            ChatTextView emojiTv = new ChatTextView(ctx);
            frame.addView(emojiTv, emLp);
            emojiTv.setEmojiSize(Theme.dp(25));
            emojiTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            emojiTv.setText(emoji);
            // this.emoji is used because the loop variable shadows the field; only the current
            // reaction gets the primary colour.
            emojiTv.setBackground(ViewUtils.getCircle(theme.getColor(emoji.equals(this.emoji) ? "key_primaryColor" : "key_ReactionEmoji")));
            emojiTv.setGravity(Gravity.CENTER);
            emojiTv.setOnClickListener(v -> {
                hideDialog();
                // The listener stays null until showDialog runs, hence the check.
                if (listener != null)
                    listener.onEmojiClick(emoji, false);
            });
        }

        // The add button takes the final slot after the emojis and reports onEmojiClick(null,
        // true) rather than an emoji.
        ImageView addEmoji = new ImageView(ctx);
        FrameLayout frame = new FrameLayout(ctx);
        emojiLyt.addView(frame, emLytLp);
        frame.addView(addEmoji, emLp);
        addEmoji.setImageResource(nexus.chatui.R.drawable.ic_add);
        addEmoji.setBackground(ViewUtils.getCircle(theme.getColor("key_ReactionEmoji")));
        addEmoji.setPadding(padding, 0, padding, 0);
        addEmoji.setOnClickListener(v -> {
            hideDialog();
            if (listener != null)
                listener.onEmojiClick(null, true);
        });

        RecyclerView recyclerView = new RecyclerView(ctx);
        root.addView(recyclerView, ViewUtils.linearMatchWrap());
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView.addItemDecoration(new SpaceItemDecoration(Theme.dp(70)));
        // The adapter is kept in a field because showDialog sets its click listener later; this
        // means showDialog depends on init having run.
        recyclerView.setAdapter(adapter = new SelectMenuAdapter(ctx, items, true, null));
    }

    public void showDialog(SelectMenuListener listener){
        this.listener = listener;
        // The wrapper dismisses the sheet before forwarding the position, matching the emoji
        // handlers.
        adapter.setListener(position -> {
            hideDialog();
            if(listener != null) listener.onItemClick(position);
        });
        show();
        if (getWindow() != null) {
            getWindow().setNavigationBarColor(theme.getColor("key_whiteBackground"));
        }
    }

    public void hideDialog(){
        dismiss();
    }
}
