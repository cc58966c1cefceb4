/*
 * Builds a call-quality survey form from a list of options and gathers the user's replies as
 * answer objects. setQuestions rebuilds the form. Each option gets one answer, keyed by its id.
 * Check options become checkboxes in checksLyt, and every input option shares the single comment
 * field. Listeners write user input straight into those answer objects, which getAnswers then
 * returns. The view starts GONE, so a caller has to make it visible.
 */
package nexus.call.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.call.methods.requests.CallQualityGet;
import nexus.call.methods.requests.CallQualitySet;

public class CallQualityView extends LinearLayout {

    /**
     * One answer per option id. The listeners change these same objects, so getAnswers sees the
     * current input without reading any widget.
     */
    private final Map<String, CallQualitySet.QualityAnswer> answers = new HashMap<>();
    /**
     * Holds the watchers that the last setQuestions attached to commentEdt, so the next call can
     * detach them. Without this, old watchers would keep writing into answers that are no longer
     * in the map.
     */
    private final ArrayList<TextWatcher> commentWatchers = new ArrayList<>();
    private LinearLayout checksLyt;
    private EditText commentEdt;
    private int paddingLarge;
    private int paddingSmall;
    private Theme theme = Theme.INSTANCE;

    public CallQualityView(Context context) {
        super(context);
        init(context);
    }

    public CallQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        this.paddingLarge = Theme.dp(10);
        this.paddingSmall = Theme.dp(7);

        setLayoutParams(ViewUtils.linearMatchWrap());
        setOrientation(VERTICAL);
        setVisibility(GONE);
        setPadding(paddingLarge, paddingLarge, paddingLarge, paddingLarge);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        checksLyt = new LinearLayout(context);
        addView(checksLyt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checksLyt.setOrientation(LinearLayout.VERTICAL);

        commentEdt = new EditText(getContext());
        LinearLayout.LayoutParams edtLp = ViewUtils.linearMatchWrap();
        edtLp.setMargins(0, Theme.dp(5), 0, 0);
        commentEdt.setTextColor(theme.getColor("key_rowTextBlack"));
        commentEdt.setHintTextColor(theme.getColor("key_greyColor"));
        commentEdt.setTypeface(Theme.font_2);
        commentEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentEdt.setFocusable(true);
        commentEdt.setFocusableInTouchMode(true);
        commentEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        commentEdt.setVisibility(GONE);
        addView(commentEdt, edtLp);
    }

    /**
     * Clears all widgets, answers and watchers before building. A null list leaves an empty form
     * with the comment field hidden.
     */
    public void setQuestions(ArrayList<CallQualityGet.Option> options) {
        checksLyt.removeAllViews();
        answers.clear();
        commentEdt.setVisibility(GONE);
        for (TextWatcher watcher : commentWatchers) {
            commentEdt.removeTextChangedListener(watcher);
        }
        commentWatchers.clear();
        if (options != null) {
            for (CallQualityGet.Option option : options) {
                final CallQualityGet.OptionType type = option.getType();

                // Each answer starts with a null value and false. A later option with the same id
                // replaces this answer in the map, so getAnswers returns only the last one.
                final CallQualitySet.QualityAnswer answer = new CallQualitySet.QualityAnswer(option.getId(), null, false);
                answers.put(option.getId(), answer);
                // All input options reuse the one commentEdt. The last such option's length limit
                // and hint win, and each of their watchers copies the same text into its own
                // answer.
                if (CallQualityGet.OptionType.input.equals(type)) {
                    answer.setValue(null);
                    answer.setComment("");
                    commentEdt.setVisibility(VISIBLE);
                    // Without an inputLimit the field is capped at 128 characters.
                    commentEdt.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter((option.getInputLimit() != null ? option.getInputLimit() : 128))
                    });
                    // An empty option text keeps whatever hint was set before.
                    if (!TextUtils.isEmpty(option.getText())) {
                        commentEdt.setHint(option.getText());
                    }

                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Stores the whole current text on every change, so the comment always
                            // matches the field.
                            answer.setComment(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    commentEdt.addTextChangedListener(watcher);
                    commentWatchers.add(watcher);
                }
                else if (CallQualityGet.OptionType.check.equals(type)) {
                    CheckBox check = new CheckBox(getContext());
                    checksLyt.addView(check, ViewUtils.linearMatchWrap());
                    check.setText(option.getText());
                    check.setTypeface(Theme.font_2);
                    check.setTextColor(theme.getColor("key_rowTextBlack"));
                    check.setPadding(paddingSmall, paddingLarge, paddingSmall, paddingLarge);
                    // The checked state becomes the answer's value. An untouched box leaves the
                    // value null, and unchecking it sets false.
                    check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        answer.setValue(isChecked);
                    });
                }
            }
        }
    }

    /**
     * Copies the map values into an array in HashMap iteration order, which need not match the
     * order of the options.
     */
    public CallQualitySet.QualityAnswer[] getAnswers() {
        CallQualitySet.QualityAnswer[] result = new CallQualitySet.QualityAnswer[answers.size()];
        int i=0;
        for (String key : answers.keySet()) {
            result[i++] = answers.get(key);
        }
        return result;
    }
}
