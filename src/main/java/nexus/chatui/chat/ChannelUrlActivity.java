/*
 * Builds, entirely in code, a screen for editing a channel's invite link: a scroll view holding a
 * card with a title, a label, an input field and copy, revoke and share rows, then a status line
 * and an info line. Each edit of the field runs a local check (allowed characters, at least five
 * characters, differs from currentLink). The check writes its outcome to the status line and
 * rebuilds the options menu. The menu offers a save action only while channel is set, and save
 * goes through setNewUrl. Copy and share both send the site address joined with the trimmed field
 * text.
 */
package nexus.chatui.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import nexus.appui.Theme;
import nexus.appui.ui.BaseActivity;
import nexus.appui.utils.ViewUtils;
import nexus.chat.models.ChannelObject;
import nexus.chatui.ChatConstants;
import nexus.chatui.R;
import nexus.chatui.utils.ChatImageUtils;
import nexus.chatui.utils.ChatUiUtils;
import nexus.chatui.widgets.chat.ChatEditText;

/**
 * Views are created in onCreate and kept in fields so the text watcher and the menu callbacks can
 * update them later.
 */
public class ChannelUrlActivity extends BaseActivity {

    /**
     * Intent extra key under which getInstance passes the chat id.
     */
    private static final String EXTRA_CHAT_ID = "EXTRA_LOCAL_CHANNEL_ID";
    public static final String TAG = "ChangeChannelTypeActivity";

    private EditText linkEdt;
    private TextView typeTv,linkTv,checkTv,tvLinkInfo;

    /**
     * validUrl is cleared at the start of every non-empty edit and again when checkUrl begins;
     * isGroup also starts false.
     */
    private boolean isGroup,validUrl = false;
    /**
     * currentLink is compared with the typed text, and text equal to it is not passed to checkUrl.
     */
    private String currentLink = null,generatedLink = null;
    /**
     * While this is null, onCreateOptionsMenu adds no save item, so setNewUrl cannot be reached
     * from the menu.
     */
    private ChannelObject channel = null;

    private LinearLayout linkBtnsLyt;

    /**
     * Holds the subscriptions owned by this screen; onDestroy clears it.
     */
    private CompositeDisposable bag = new CompositeDisposable();


    /**
     * Starts this screen from the given activity, passing chatId as the EXTRA_CHAT_ID string
     * extra.
     */
    public static void getInstance(Activity activity, String chatId) {
        Intent intent = new Intent(activity, ChannelUrlActivity.class);
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Spacing values in pixels, converted from dp and reused for padding and margins
        // throughout the layout.
        int mg10 = Theme.dp(10);
        int mg5 = Theme.dp(5);
        Typeface typeface = Theme.font_2;
        getIntent().getStringExtra(EXTRA_CHAT_ID);

        // The NestedScrollView root lets the whole column scroll when it is taller than the
        // screen.
        NestedScrollView rootView = new NestedScrollView(ChannelUrlActivity.this);
        rootView.setLayoutParams(ViewUtils.scrollMatchMatch());
        rootView.setClipToPadding(true);
        rootView.setBackgroundColor(theme.getColor("key_mainBackground"));
        setContentView(rootView);

        setActivityTitle(getString(R.string.edit), true);
        // init widget

        LinearLayout mainLinear = new LinearLayout(ChannelUrlActivity.this);
        // -1 is MATCH_PARENT, so the column fills the scroll view in both directions.
        rootView.addView(mainLinear, -1, -1); mainLinear.setOrientation(LinearLayout.VERTICAL);
        //link card
        CardView cardLink = new CardView(ChannelUrlActivity.this);
        LinearLayout.LayoutParams caaLp = ViewUtils.linearMatchWrap();
        // Vertical margins separate the card from the status line added below it.
        caaLp.setMargins(0,mg10,0,mg10);
        mainLinear.addView(cardLink,caaLp);
        // The link card shows the edit box and the copy, revoke and share buttons.
        cardLink.setVisibility(View.VISIBLE);
        cardLink.setRadius(0);
        cardLink.setCardElevation(Theme.dp(1));
        cardLink.setCardBackgroundColor(theme.getColor("key_blockView"));
        LinearLayout linkLinear = new LinearLayout(ChannelUrlActivity.this);
        // -1 and -2 mean full width and a height that wraps the content.
        cardLink.addView(linkLinear,-1,-2); linkLinear.setOrientation(LinearLayout.VERTICAL);
        TextView linkTitle = new TextView(ChannelUrlActivity.this);
        linkLinear.addView(linkTitle,ViewUtils.linearMatchWrap());
        linkTitle.setTypeface(typeface);linkTitle.setPadding(mg10,mg5,0,0);
        linkTitle.setTextColor(theme.getColor("key_primaryColor"));
        linkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        linkTitle.setText(R.string.invite_link);
        //link
        LinearLayout subLinkLinear = new LinearLayout(ChannelUrlActivity.this);
        linkLinear.addView(subLinkLinear,-1,-2); subLinkLinear.setOrientation(LinearLayout.HORIZONTAL);
        // link text
        linkTv = new AppCompatTextView(ChannelUrlActivity.this);
        subLinkLinear.addView(linkTv,ViewUtils.linearWrapWrap());
        linkTv.setText("link");linkTv.setGravity(Gravity.CENTER_VERTICAL);
        linkTv.setPadding(mg10,0,0,0);
        linkTv.setTextColor(theme.getColor("key_rowTextBlack"));
        linkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // link input
        linkEdt = new ChatEditText(ChannelUrlActivity.this);
        subLinkLinear.addView(linkEdt, ViewUtils.linearParams(-2,-2,1));
        linkEdt.setHint(R.string.link_hint);
        linkEdt.setBackgroundColor(theme.getColor("key_blockView"));
        linkEdt.setPadding(0,0,0,0);
        // Validation runs on every change in onTextChanged; the other two callbacks do nothing.
        linkEdt.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String s = charSequence.toString();
                // Any earlier message is hidden first, so an emptied field shows no stale error
                // and leaves validUrl as it was.
                checkTv.setVisibility(View.GONE);
                if (s.length() > 0){
                    validUrl = false;
                    // check url
                    if(validurl(s)){
                        // More than four characters are required: "abcd" shows the minimum-length
                        // message, while "abcde" goes on to the next check.
                        if (s.length() > 4){
                            // Text equal to the current link is not checked again and keeps
                            // validUrl false.
                            if (currentLink != null && currentLink.equals(s)){
                                validUrl = false;
                            }
                            else{
                                checkUrl(s);
                            }
                        }
                        else {
                            checkTv.setText(R.string.min_length5);
                            checkTv.setTextColor(Color.RED);
                            checkTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        checkTv.setText(R.string.invalid_name);
                        checkTv.setTextColor(Color.RED);
                        checkTv.setVisibility(View.VISIBLE);
                    }

                }
                // Runs on every edit, including an emptied field, so that onCreateOptionsMenu
                // rebuilds the menu.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Holds the copy, revoke and share rows, with a divider between each pair.
        linkBtnsLyt = new LinearLayout(ChannelUrlActivity.this);linkLinear.addView(linkBtnsLyt,ViewUtils.linearMatchWrap());
        linkBtnsLyt.setOrientation(LinearLayout.VERTICAL);
        // copy link btn
        TextView copyTv = new TextView(ChannelUrlActivity.this);
        copyTv.setPadding(mg10,mg10,mg10,mg10);
        linkBtnsLyt.addView(copyTv,ViewUtils.linearMatchWrap());
        copyTv.setTypeface(typeface);
        copyTv.setBackgroundResource(ViewUtils.selectableResId(ChannelUrlActivity.this));copyTv.setClickable(true);
        copyTv.setText(R.string.copy_link);
        copyTv.setTextColor(theme.getColor("key_primaryColor"));
        copyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        copyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // we are creating a new data and label
                    String link = ChatConstants.getSiteUrl()+linkEdt.getText().toString().trim();
                    ClipData clip = ClipData.newPlainText(link, link);
                    clipboard.setPrimaryClip(clip);
                    ChatUiUtils.toast(ChannelUrlActivity.this,R.string.link_copied);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });
        // line
        View lineCopy = new View(ChannelUrlActivity.this);
        // One pixel high with a left margin; this params object is reused for the second divider,
        // so a change here affects both.
        LinearLayout.LayoutParams lineLp = ViewUtils.linearParams(-1,1,0);
        lineLp.setMargins(mg10,0,0,0);
        linkBtnsLyt.addView(lineCopy,lineLp);
        lineCopy.setBackgroundColor(theme.getColor("key_dividerGrey"));
        // revoke link btn
        TextView revokeTv = new TextView(ChannelUrlActivity.this);
        linkBtnsLyt.addView(revokeTv,ViewUtils.linearMatchWrap());
        revokeTv.setPadding(mg10,mg10,mg10,mg10);
        revokeTv.setBackgroundResource(ViewUtils.selectableResId(ChannelUrlActivity.this));
        revokeTv.setClickable(true);revokeTv.setTypeface(typeface);
        revokeTv.setText(R.string.revoke_link);
        revokeTv.setTextColor(theme.getColor("key_primaryColor"));
        revokeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        revokeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // line
        View lineRev = new View(ChannelUrlActivity.this);
        linkBtnsLyt.addView(lineRev,lineLp);
        lineRev.setBackgroundColor(theme.getColor("key_dividerGrey"));
        // share link btn
        TextView shareTV = new TextView(ChannelUrlActivity.this);
        linkBtnsLyt.addView(shareTV,ViewUtils.linearMatchWrap());
        shareTV.setPadding(mg10,mg10,mg10,mg10);
        shareTV.setBackgroundResource(ViewUtils.selectableResId(ChannelUrlActivity.this));
        shareTV.setClickable(true);shareTV.setTypeface(typeface);
        shareTV.setText(R.string.share_link);
        shareTV.setTextColor(theme.getColor("key_primaryColor"));
        shareTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        shareTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same site-plus-field link that copy uses, through the system chooser
                // so the user picks the target app.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                String shareBody = ChatConstants.getSiteUrl()+linkEdt.getText().toString().trim();
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent, getString(R.string.share_link)));
            }
        });

        // check text
        checkTv = new TextView(ChannelUrlActivity.this);
        LinearLayout.LayoutParams chLp = ViewUtils.linearMatchWrap();
        chLp.setMargins(mg10,0,mg5,mg5);
        mainLinear.addView(checkTv,chLp);
        checkTv.setTypeface(typeface);
        checkTv.setVisibility(View.GONE);
        checkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        // link info text
        tvLinkInfo = new TextView(ChannelUrlActivity.this);
        LinearLayout.LayoutParams inLp = ViewUtils.linearMatchWrap();
        inLp.setMargins(mg10,0,mg10,mg5);
        mainLinear.addView(tvLinkInfo,inLp);
        tvLinkInfo.setVisibility(View.GONE);
        tvLinkInfo.setTextColor(theme.getColor("key_greyColor"));
        tvLinkInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tvLinkInfo.setTypeface(typeface);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Clearing the subscriptions stops callbacks from touching views after destruction; a
        // showing dialog is dismissed before the window goes away.
        bag.clear();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save appears only when channel is set; invalidateOptionsMenu from the watcher runs this
        // method again.
        if(channel != null){
            menu.add(0,1,0,R.string.save).
                    setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp)).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Id 1 is the save item added in onCreateOptionsMenu.
        if(item.getItemId() == 1){
            setNewUrl("");
        }
        return super.onOptionsItemSelected(item);
    }
    private void setNewUrl(String url){
        // Acts only while the core is connected; otherwise the tap does nothing and no progress
        // dialog appears.
        if (ChatUiUtils.isCoreConnected(ChannelUrlActivity.this)) {
            channel.getChannelId();
            progressDialog.show();
        }
    }
    /**
     * Marks the text as not yet valid and shows a grey checking message; while the core is
     * disconnected it does nothing, so checkTv stays hidden as the watcher left it.
     */
    private void checkUrl(String url){
        if (ChatUiUtils.isCoreConnected(ChannelUrlActivity.this)) {
            validUrl = false;
            checkTv.setText(R.string.cheking_url);
            checkTv.setTextColor(theme.getColor("key_greyColor"));
            checkTv.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Accepts one or more ASCII letters, digits or dots and nothing else; the empty string fails
     * because of the plus.
     */
    public boolean validurl(String url) {
        if (url.matches("^[a-zA-Z0-9.]+$"))
            return true;
        else
            return false;
    }

}
