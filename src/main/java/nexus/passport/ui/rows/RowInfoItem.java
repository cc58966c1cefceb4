/*
 * Builds a clickable settings-style row: a leading icon, a horizontal line with a name label and a
 * right-aligned value label, and a trailing arrow that starts hidden. All constructors route to
 * init, which creates every child before any setter can run. The setters just forward a resource
 * id or a string to the icon or a label, and getName reads the name label back.
 */
package nexus.passport.ui.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.passport.R;

public class RowInfoItem extends LinearLayout {

	public ImageView image;
	public TextView nameTv;
	public TextView valueTv;
	public ImageView arrow;

	public RowInfoItem(Context context) {
		super(context);
		init(context);
	}

	public RowInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RowInfoItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	void init(final Context ctx) {

		// Here -1 and -2 are the constant values of MATCH_PARENT and WRAP_CONTENT.
		setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setBackgroundResource(ViewUtils.selectableResId(ctx));
		final Typeface typeface = Theme.font_2;
		int p20 = Theme.dp(20);
		image = new ImageView(ctx);
		LayoutParams imLp = ViewUtils.linearParams(30, 30);
		imLp.setMargins(p20, 0, 0, 0);
		addView(image, imLp);

		LinearLayout line = new LinearLayout(ctx);
		line.setOrientation(HORIZONTAL);
		LayoutParams linelp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		// Weight 1 lets this line take all the width between the icon and the arrow.
		addView(line, linelp);

		nameTv = new TextView(ctx);

		// Width 0 with weight 1 gives the name all the space the value label leaves, so the value
		// stays at the line's end.
		LayoutParams lp = ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f);
		lp.setMargins(p20, 0, 0, 0);
		line.addView(nameTv, lp);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
		nameTv.setTypeface(typeface);
		// This 50 dp minimum is what sets the row's height, since the row itself has no minimum.
		nameTv.setMinHeight(Theme.dp(50));
		nameTv.setGravity(Gravity.CENTER_VERTICAL);


		valueTv = new TextView(ctx);

		line.addView(valueTv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		valueTv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		valueTv.setPadding(0, 0, p20, 0);
		valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		valueTv.setTextColor(Theme.INSTANCE.getColor("key_textContentColor"));
		valueTv.setTypeface(typeface);


		arrow = new ImageView(ctx);
		LayoutParams arrLp = new LayoutParams(Theme.dp(22), Theme.dp(22));
		arrLp.setMargins(0, 0, p20, 0);
		addView(arrow, arrLp);
		arrow.setImageResource(R.drawable.ic_arrow_right);
		arrow.setColorFilter(Theme.INSTANCE.getColor("key_greyColor"));
		// As GONE it takes no space; nothing here shows it, so callers change its visibility
		// through the public field.
		arrow.setVisibility(GONE);

	}

	public void setImage(int imageResID) {
		image.setImageResource(imageResID);
	}
	public void setName(int nameResId) {
		nameTv.setText(nameResId);
	}

	public void setName(String name) {
		nameTv.setText(name);
	}
	public String getName() {
		// Reads the label's text back, so it reflects whichever setName call ran last.
		return nameTv.getText().toString();
	}

	public void setText(int valueResId) {
		valueTv.setText(valueResId);
	}
	public void setText(String value) {
		valueTv.setText(value);
	}
}
