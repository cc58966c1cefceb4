/*
 * Builds a clickable row for one user's reaction: a 40 dp avatar, a vertical stack with a bold
 * name and a hint line, and an emoji label at the end. All constructors route to init, which
 * creates every child, so the public fields are ready right after construction. The hint line
 * holds the touch_to_delete string but starts GONE, so callers must show it themselves.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;
import nexus.chatui.widgets.AvatarImageView;
import nexus.chatui.widgets.chat.ChatTextView;

public class RowUserReactionItem extends LinearLayout {

    public AvatarImageView avatar;

    public ChatTextView nameTv;
    public TextView descTv;
    public ChatTextView emojiTv;

    public RowUserReactionItem(Context context) {
        super(context);
        init(context);
    }

    public RowUserReactionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowUserReactionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx) {

        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setMinimumHeight(Theme.dp(40));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setPadding(Theme.dp(20), Theme.dp(5), Theme.dp(20), Theme.dp(5));

        avatar = new AvatarImageView(ctx);
        addView(avatar, Theme.dp(40), Theme.dp(40));
        avatar.setClickable(false);

        // AvatarImageView wraps an inner image, so the placeholder is set on that image through
        // getImage() rather than on the avatar view.
        avatar.getImage().setImageResource(R.drawable.ic_avatar);


        LinearLayout nameLyt = new LinearLayout(ctx) ;
        // Width 0 with weight 1 makes the text column take all the width left after the avatar and
        // emoji, which keeps the emoji pushed to the row's end.
        addView(nameLyt, ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f));
        nameLyt.setOrientation(VERTICAL);
        nameLyt.setPadding(Theme.dp(10), 0, Theme.dp(5), 0);


        nameTv = new ChatTextView(ctx);
        nameLyt.addView(nameTv, ViewUtils.linearMatchWrap());
        nameTv.setMaxLines(1);
        nameTv.setSingleLine(true);
        // One line with an end ellipsis keeps a long name from pushing the emoji out or making the
        // row taller.
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD);

        descTv = new ChatTextView(ctx);
        nameLyt.addView(descTv, ViewUtils.linearMatchWrap());
        descTv.setMaxLines(1);
        descTv.setText(R.string.touch_to_delete);
        // As GONE it takes no space, so the name sits alone in the stack until a caller makes this
        // visible.
        descTv.setVisibility(GONE);
        descTv.setSingleLine(true);
        descTv.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descTv.setTypeface(Theme.font_2);

        emojiTv = new ChatTextView(ctx);
        addView(emojiTv, ViewUtils.linearWrapWrap());
        emojiTv.setPadding(Theme.dp(5), 0, Theme.dp(5), 0);

        // Emoji glyphs get their own 25 dp size, separate from the text size, which this label
        // never sets.
        emojiTv.setEmojiSize(Theme.dp(25));

    }


}
