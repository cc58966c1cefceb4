/*
 * Shows a popup over the soft keyboard's area, sized to the keyboard's measured height, holding a
 * paged picker: an attachment chooser row at page 0, a photo gallery grid at page 1 and a GIF grid
 * with an emoji category strip on every other page. Opening goes through toggle. If the keyboard
 * is not yet known to be open, toggle focuses the edit text, asks for the keyboard and sets a
 * pending flag; the global-layout listener completes the open once the visible frame shrinks past
 * a threshold, and dismisses the popup when the keyboard goes away. User actions leave through
 * SuperPickerViewDelegate, and the host feeds results back through photosLoaded, resetSelection
 * and setGifs. GIF paging state (gifs, nextGif, emojiGif) is shared by the page-change listener,
 * the GIF page's views and setGifs.
 */
package nexus.chatui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import nexus.appui.Theme;
import nexus.appui.utils.AppPermissionUtils;
import nexus.appui.utils.ViewUtils;
import nexus.chat.methods.TenorMedia;
import nexus.chat.methods.TenorObject;
import nexus.chatui.ChatConstants;
import nexus.chatui.R;
import nexus.chatui.adapters.GifAdapter;
import nexus.chatui.adapters.PhotosRVAdapter;
import nexus.chatui.utils.ChatImageUtils;
import nexus.chatui.utils.ChatUiUtils;
import nexus.chatui.widgets.chat.ChatEditText;
import nexus.chatui.widgets.chat.ChatTextView;
import nexus.chatui.widgets.emoji.ui.Utils;
import nexus.chatui.widgets.rows.RowPickerItems;

public class SuperPicker {

    private static final String TAG = "SuperPicker";
    private Activity activity;
    private ChatEditText chatEditText;
    private PopupWindow popupWindow;
    private ViewPager viewPager;
    private RowPickerItems rowPickers;
    /**
     * Tab to show once the popup is visible; toggle and select store it before showing, and
     * showAtBottom applies it to the pager.
     */
    private int currentItem = CHOOSER;
    /**
     * Page count reported by the adapter; instantiateItem builds the GIF page for any position
     * other than 0 and 1.
     */
    public int tabCount = 3;
    /**
     * Written only by the global-layout listener, from the measured gap below the visible window
     * frame.
     */
    private boolean isKeyboardOpen;
    /**
     * Set when a show was requested before the keyboard height was known; the layout listener
     * shows the popup and clears it.
     */
    private boolean isPendingOpen;
    /**
     * Span count shared by the gallery and GIF grids: 5 on tablets or in 90/270 rotation,
     * otherwise 3.
     */
    private int columnsCount = 3;
    public PickerPagerAdapter adapter;
    private Theme theme = Theme.INSTANCE;
    private View rootView;
    private ProgressBar gifProgress;
    private TextView gifTv;
    private GifAdapter gifAdapter;
    /**
     * The list handed to GifAdapter; setGifs appends to it and onNext clears it, and each change
     * is followed by an adapter notify.
     */
    private ArrayList<TenorObject> gifs = new ArrayList<>();
    /**
     * Continuation value from the last setGifs call; null before the first page of a category has
     * arrived, which makes the adapter's load-more callback do nothing.
     */
    private String nextGif = null;
    /**
     * Emoji category of the current GIF results; null is the category the trending button selects.
     */
    private String emojiGif = null;
    private SuperPickerViewDelegate delegate;


    public interface SuperPickerViewDelegate {
        void onGalleryClick();
        void onVideoClick();
        void onFileClick();
        void onSendSMS();
        void onCameraClick();
        void onContactClick();
        void onLocationClick();
        void onGifClick(TenorMedia gif);
        void onGifSearch();
        void onGifNext(String emoji, String next);
        void onPopupDismiss();
        void onPopupShown();
        void onPhotoClick(HashMap<Integer, ChatImageUtils.PhotoEntry> selectedPhotos);
    }


    /**
     * Page index of the attachment chooser; positions 1 and above are the gallery and GIF pages.
     */
    public static final int CHOOSER = 0;


    public SuperPicker(Activity activity, View containerView, ChatEditText editText, int defCurrentItem,
                       SuperPickerViewDelegate delegate) {
        // With a null activity or edit text nothing is built, so popupWindow and viewPager stay
        // null for the life of the instance.
        if (activity == null || editText == null)
            return;
        this.activity = activity;
        // The root view is the anchor later passed to showAtLocation.
        this.rootView = containerView.getRootView();
        this.chatEditText = editText;
        this.currentItem = defCurrentItem;
        this.delegate = delegate;
        popupWindow = new PopupWindow(activity);

        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(theme.getColor("key_emojiBackground"));
        viewPager = new ViewPager(activity);
        viewPager.setLayoutParams(new ViewPager.LayoutParams());
        frameLayout.addView(viewPager);
        CircleIndicator circleIndicator = new CircleIndicator(activity);
        // The indicator is overlaid on the pager's bottom 48dp instead of being stacked below it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, Theme.dp(48),
                Gravity.BOTTOM);
        frameLayout.addView(circleIndicator, layoutParams);
        viewPager.setAdapter(adapter = new PickerPagerAdapter());
        viewPager.setCurrentItem(defCurrentItem);
        // A limit of 2 keeps every page of the default three alive once created, so the GIF page
        // is not torn down while the gallery is shown.
        viewPager.setOffscreenPageLimit(2);
        circleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page 2 with nothing loaded starts the first GIF request when online,
                // using the current category and cursor; offline it reveals the tap-to-load text
                // instead.
                if (position == 2 && gifs.size() == 0) {
                    if (ChatUiUtils.isInternetConnected(activity)) {
                        delegate.onGifNext(emojiGif, nextGif);
                    } else {
                        gifTv.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        popupWindow.setContentView(frameLayout);

        // The popup must not take input focus, so the soft keyboard stays up underneath it and
        // keeps the height the listener measures.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Gives the popup a non-null background drawable that carries no bitmap.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(() -> {
            if (this.delegate != null) {
                this.delegate.onPopupDismiss();
            }
        });
    }


    /**
     * Opens the popup on the given tab, or dismisses it if it is already showing. The layout
     * listener is re-registered on every open, and at the end a layout pass is dispatched by hand
     * so the listener runs at once: if the keyboard is already up, a pending open is completed
     * without waiting for the next real layout.
     */
    private void toggle(int tabItem) {
        currentItem = tabItem;
        if (!popupWindow.isShowing()) {
            // Removing first keeps repeated opens from registering the same listener twice.
            Utils.removeOnGlobalLayoutListener(activity.getWindow().getDecorView(), onGlobalLayoutListener);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            if (isKeyboardOpen) {
                showAtBottom();
            } else {
                // With the keyboard closed the popup cannot be sized yet, so the edit text takes
                // focus, the show is deferred, and the keyboard is requested; its appearance
                // triggers the listener that finishes the show.
                chatEditText.setFocusableInTouchMode(true);
                chatEditText.requestFocus();
                showAtBottomPending();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(chatEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            dismiss();
        }
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }


    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }


    /**
     * Switches to a tab: if the popup is showing only the pager moves, otherwise the popup is
     * opened on that tab through toggle.
     */
    public void select(int tabItem) {
        this.currentItem = tabItem;
        if (popupWindow.isShowing()) {
            if (viewPager == null || viewPager.getAdapter() == null)
                return;
            viewPager.setCurrentItem(currentItem);
        } else {
            toggle(currentItem);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Keyboard threshold in dp; a smaller gap below the visible frame counts as no keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 100;
    /**
     * Measures how much of the screen lies below the visible window frame and treats it as the
     * keyboard. For example, with a 2000px screen and a visible bottom of 1200, h is 800; at
     * density 2 the threshold is 200px, so the popup becomes 800px tall and as wide as the frame's
     * right edge. Falling below the threshold after an open state closes the popup and unregisters
     * this listener until the next toggle.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            Rect r = Utils.windowVisibleDisplayFrame(activity);

            int h = Utils.screenHeight(activity) - r.bottom;

            if (h > Utils.dpToPx(activity, MIN_KEYBOARD_HEIGHT)) {
                popupWindow.setHeight(h);
                popupWindow.setWidth(r.right);
                isKeyboardOpen = true;
                if (isPendingOpen) {
                    showAtBottom();
                    isPendingOpen = false;
                }
            } else {
                // Only the transition from open to closed acts, so layouts that happen while the
                // keyboard is already closed do nothing.
                if (isKeyboardOpen) {
                    isKeyboardOpen = false;
                    dismiss();
                    Utils.removeOnGlobalLayoutListener(activity.getWindow().getDecorView(), onGlobalLayoutListener);
                }
            }
        }
    };


    /**
     * Places the popup's top edge at screen height minus popup height, so with the 800px example
     * it starts at y = 1200 and covers the keyboard area. The select call runs after
     * showAtLocation, so it sees the popup as showing and only moves the pager.
     */
    private void showAtBottom() {
        Point point = new Point(0, Utils.screenHeight(activity) - popupWindow.getHeight());
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, point.x, point.y);
        Utils.fixPopupLocation(popupWindow, point);
        select(currentItem);
        if (delegate != null) {
            delegate.onPopupShown();
        }
    }

    /**
     * Shows now when the keyboard height is already known; otherwise leaves the show to the layout
     * listener via the pending flag.
     */
    private void showAtBottomPending() {
        if (isKeyboardOpen) {
            showAtBottom();
        } else {
            isPendingOpen = true;
        }
    }

    /**
     * Loaded albums reach the grid only once the gallery page has built photoAdapter; earlier
     * calls are dropped.
     */
    public void photosLoaded(ChatImageUtils.AlbumEntry galleryAlbumEntry) {
        if (viewPager == null || adapter == null)
            return;
        if (adapter.photoAdapter == null) {
            return;
        }
        adapter.photoAdapter.setPhotosLoaded(galleryAlbumEntry);
    }

    /**
     * Clears the gallery's photo selection; does nothing before the gallery page exists.
     */
    public void resetSelection() {
        if (adapter == null) {
            return;
        }
        if (adapter.photoAdapter == null) {
            return;
        }
        adapter.photoAdapter.setSelectionReset();
    }


    /**
     * Recomputes the column count from device type and rotation and pushes it into both grid
     * managers. With resume true the popup is dismissed and the pager adapter is notified, which,
     * because getItemPosition returns POSITION_NONE, makes the pager instantiate its pages again;
     * the gallery and GIF layouts are reused from their fields while the chooser row is rebuilt.
     */
    public void fixLayoutInternal(boolean resume) {
        Log.d(TAG, "fixLayoutInternal");

        if (resume) {
            dismiss();
        }

        WindowManager xWManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = xWManager.getDefaultDisplay().getRotation();
        if (ChatUiUtils.isTablet()) {
            columnsCount = 5;
        } else {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                columnsCount = 5;
            } else {
                columnsCount = 3;
            }
        }

        if (adapter != null) {
            if (adapter.galleryGridLyt != null) {
                adapter.galleryGridLyt.setSpanCount(columnsCount);
            }

            if (adapter.gifGridLyt != null) {
                adapter.gifGridLyt.setSpanCount(columnsCount);
            }

            if (adapter.photoAdapter != null) {
                adapter.photoAdapter.notifyDataSetChanged();
            }

            if (resume) {
                adapter.notifyDataSetChanged();
            }
        }

        if (rowPickers != null) {
            // The chooser row lays itself out by orientation, so it is updated alongside the grid
            // spans.
            rowPickers.setOrentation(activity.getResources().getConfiguration().orientation);
        }

    }

    /**
     * Starts a new GIF category: clears the loaded items and the cursor, shows the spinner and
     * requests the first page with a null cursor. It needs the GIF page built, since it uses
     * gifAdapter and gifProgress directly.
     */
    public void onNext(String emoji) {
        gifs.clear();
        nextGif = null;
        emojiGif = emoji;
        gifAdapter.notifyDataSetChanged();
        gifProgress.setVisibility(View.VISIBLE);
        delegate.onGifNext(emoji, null);
    }

    /**
     * Appends a page of results and stores its cursor for the next request. The empty-state text
     * is shown only when the whole list is still empty after appending, so a later empty page does
     * not hide earlier results. A null array makes Collections.addAll throw.
     */
    public void setGifs(TenorObject[] gifs, String next) {
        nextGif = next;
        Collections.addAll(this.gifs, gifs);
        if (gifAdapter != null) {
            gifAdapter.notifyDataSetChanged();
        }
        gifProgress.setVisibility(View.GONE);
        if (this.gifs.size() > 0) {
            gifTv.setVisibility(View.GONE);
        } else {
            gifTv.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the picker pages on demand and holds the grid managers and photo adapter that the
     * outer class updates.
     */
    public class PickerPagerAdapter extends PagerAdapter {

        GridLayoutManager galleryGridLyt;
        PhotosRVAdapter photoAdapter;
        private FrameLayout galleryLyt;
        private FrameLayout gifLyt;
        GridLayoutManager gifGridLyt;

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page object is its own root view, so identity with the view decides ownership.
            return o.equals(v);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh chooser row is built on each instantiation and replaces the rowPickers
            // field, so fixLayoutInternal always updates the row currently attached.
            if (position == CHOOSER) { // chooser
                rowPickers = new RowPickerItems(activity);
                rowPickers.setOrentation(activity.getResources().getConfiguration().orientation);
                container.addView(rowPickers);
                rowPickers.gallery.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onGalleryClick();
                    }
                });
                rowPickers.video.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onVideoClick();
                    }
                });
                rowPickers.camera.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onCameraClick();
                    }
                });
                rowPickers.file.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onFileClick();
                    }
                });
                rowPickers.contact.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onContactClick();
                    }
                });
                rowPickers.location.setBtnClickListener(view -> {
                    if (delegate != null) {
                        delegate.onLocationClick();
                    }
                });
                return rowPickers;

            } else if (position == 1) { // gallery

                // Runs first so columnsCount reflects the current rotation before the grid manager
                // is created with it.
                fixLayoutInternal(false);

                // The gallery view tree is built once and reused across re-instantiations.
                if (galleryLyt == null) {
                    galleryLyt = new FrameLayout(activity);
                    galleryLyt.setBackgroundColor(theme.getColor("key_emojiBackground"));
                    View viewLine = new View(activity);
                    viewLine.setBackgroundColor(0xff96989a);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.TOP);
                    galleryLyt.addView(viewLine, layoutParams);
                    TextView emptyTxt = new TextView(activity);
                    emptyTxt.setPadding(Theme.dp(30), 0, Theme.dp(30), 0);
                    emptyTxt.setVisibility(View.VISIBLE);
                    emptyTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    emptyTxt.setTextColor(theme.getColor("key_textContentColor"));
                    // Index 1 places the empty text after the divider; the grid is later inserted
                    // at index 0, so it is drawn beneath both the divider and this text.
                    galleryLyt.addView(emptyTxt, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    emptyTxt.setText(activity.getString(R.string.no_photos_found_click));
                    emptyTxt.setClickable(true);
                    emptyTxt.setGravity(Gravity.CENTER);
                    // Tapping the empty text repeats the permission check and reloads albums, for
                    // the case where permission was granted after the page was built.
                    emptyTxt.setOnClickListener(view -> {
                        if (AppPermissionUtils.checkReadExternalStorage(activity, 66)) {
                            ChatImageUtils.loadGalleryPhotosAlbums(343);
                        }
                    });
                    RecyclerView galleryRv = new RecyclerView(activity);
                    photoAdapter = new PhotosRVAdapter(activity, new PhotosRVAdapter.OnPhotoClick() {
                        @Override
                        public void onClickPhoto(HashMap<Integer, ChatImageUtils.PhotoEntry> selectedPhotos) {
                            if (delegate != null)
                                delegate.onPhotoClick(selectedPhotos);
                        }

                        @Override
                        public void showEmptyView(boolean showEmptyView) {
                            emptyTxt.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
                        }
                    });
                    galleryGridLyt = new GridLayoutManager(activity, columnsCount, RecyclerView.VERTICAL,false);
                    galleryRv.setLayoutManager(galleryGridLyt);
                    galleryRv.setHasFixedSize(true);
                    galleryRv.setAdapter(photoAdapter);
                    // One-shot hook: the column count is recomputed just before the first draw and
                    // the listener then removes itself, so later draws are unaffected.
                    ViewTreeObserver obs = galleryRv.getViewTreeObserver();
                    obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            fixLayoutInternal(false);
                            galleryRv.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });
                    FrameLayout.LayoutParams galleryRvLp = ViewUtils.frameMatchMatch();
                    // The 1px top margin leaves the 1px divider line visible above the grid.
                    galleryRvLp.setMargins(0,1,0,0);
                    galleryLyt.addView(galleryRv, 0, galleryRvLp);
                    // Photos load only when storage permission is already held; otherwise the
                    // empty text stays visible as the prompt.
                    if (AppPermissionUtils.checkReadExternalStorage(activity, 66)) {
                        ChatImageUtils.loadGalleryPhotosAlbums(343);
                    }
                }
                container.addView(galleryLyt,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                return galleryLyt;

            } else {  // gifs

                // The GIF page is a vertical column holding a horizontal strip of search, trending
                // and emoji buttons, a 1px divider and then the grid filling the rest; the load
                // text and spinner sit centred over it in the outer frame. It is built once and
                // reused.
                if (gifLyt == null) {
                    gifLyt = new FrameLayout(activity);
                    gifLyt.setBackgroundColor(theme.getColor("key_emojiBackground"));
                    View viewLine = new View(activity);
                    viewLine.setBackgroundColor(0xff96989a);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.TOP);
                    gifLyt.addView(viewLine, layoutParams);
                    LinearLayout contentLyt = new LinearLayout(activity);
                    gifLyt.addView(contentLyt, ViewUtils.scrollMatchMatch());
                    contentLyt.setOrientation(LinearLayout.VERTICAL);
                    contentLyt.setGravity(Gravity.CENTER_HORIZONTAL);
                    HorizontalScrollView emoticonsScroll = new HorizontalScrollView(activity);
                    emoticonsScroll.setHorizontalScrollBarEnabled(false);
                    contentLyt.addView(emoticonsScroll, ViewUtils.linearMatchWrap());
                    LinearLayout emoticonsLyt = new LinearLayout(activity);
                    emoticonsScroll.addView(emoticonsLyt, ViewUtils.scrollMatchWrap());
                    emoticonsLyt.setOrientation(LinearLayout.HORIZONTAL);
                    View emoticonsLine = new View(activity);
                    emoticonsLine.setBackgroundColor(0xff96989a);
                    contentLyt.addView(emoticonsLine, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT,1,0f));
                    LinearLayout.LayoutParams emoticonLp = ViewUtils.linearParams(40,40);

                    ImageView searchIv = new ImageView(activity);
                    searchIv.setImageResource(R.drawable.ic_search);
                    searchIv.setPadding(Theme.dp(3), 0, Theme.dp(3), 0);
                    searchIv.setColorFilter(theme.getColor("key_greyColor"));
                    emoticonsLyt.addView(searchIv, emoticonLp);
                    searchIv.setOnClickListener(view -> delegate.onGifSearch());

                    ImageView trendingIv = new ImageView(activity);
                    trendingIv.setImageResource(R.drawable.ic_trending);
                    trendingIv.setPadding(Theme.dp(3), 0, Theme.dp(3), 0);
                    trendingIv.setColorFilter(theme.getColor("key_greyColor"));
                    emoticonsLyt.addView(trendingIv, emoticonLp);
                    // Trending acts only when an emoji category is active; it restarts loading
                    // with a null category.
                    trendingIv.setOnClickListener(view -> {
                        if (emojiGif != null) {
                            onNext(null);
                        }
                    });

                    for (String emoji : ChatConstants.getGifEmojies()) {
                        ChatTextView emojiTv = new ChatTextView(activity);
                        emoticonsLyt.addView(emojiTv, emoticonLp);
                        emojiTv.setEmojiSize(Theme.dp(24));
                        emojiTv.setText(emoji);
                        emojiTv.setGravity(Gravity.CENTER);
                        emojiTv.setBackgroundResource(ViewUtils.selectableBorderlessId(activity));
                        emojiTv.setClickable(true);
                        emojiTv.setFocusable(true);
                        emojiTv.setOnClickListener(view -> {
                            // Tapping the emoji that is already the current category is ignored,
                            // so its results are not reloaded.
                            if (!emoji.equals(emojiGif)) {
                                onNext(emoji);
                            }
                        });
                    }

                    gifTv = new TextView(activity);
                    gifTv.setPadding(Theme.dp(30),0,Theme.dp(30),0);
                    // Hidden at first; the page-change listener shows it when offline, and setGifs
                    // shows it when no results exist.
                    gifTv.setVisibility(View.GONE);
                    gifTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    gifTv.setTextColor(theme.getColor("key_textContentColor"));
                    gifLyt.addView(gifTv,
                            ViewUtils.frameNoDp(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
                    gifTv.setText(R.string.tap_to_load_gifs);
                    gifTv.setClickable(true);
                    gifTv.setGravity(Gravity.CENTER);
                    // Retries with the current category and cursor only when online, swapping the
                    // text for the spinner while the request runs.
                    gifTv.setOnClickListener(view -> {
                        if (ChatUiUtils.isInternetConnected(activity)) {
                            delegate.onGifNext(emojiGif, nextGif);
                            gifProgress.setVisibility(View.VISIBLE);
                            gifTv.setVisibility(View.GONE);
                        }
                    });

                    RecyclerView galleryRv = new RecyclerView(activity);
                    // Zero height with weight 1 lets the grid take all space left below the emoji
                    // strip and divider.
                    contentLyt.addView(galleryRv, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                    gifGridLyt = new GridLayoutManager(activity, columnsCount, RecyclerView.VERTICAL,false);
                    galleryRv.setLayoutManager(gifGridLyt);
                    galleryRv.setHasFixedSize(true);
                    gifAdapter = new GifAdapter(activity, gifs);
                    galleryRv.setAdapter(gifAdapter);
                    gifAdapter.setListener(new GifAdapter.GifListener() {
                        @Override
                        public void nextGif() {
                            // While the first page of a category is still loading nextGif is null,
                            // so scroll-triggered load-more requests from the adapter are ignored
                            // until setGifs supplies a cursor.
                            if (nextGif != null) delegate.onGifNext(emojiGif, nextGif);
                        }

                        @Override
                        public void onGifClick(TenorMedia gif) {
                            delegate.onGifClick(gif);
                        }
                    });

                    // The spinner is added last so it draws over the grid, and it stays visible
                    // until setGifs hides it.
                    gifProgress = new ProgressBar(activity);
                    gifLyt.addView(gifProgress, ViewUtils.frameParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    ViewTreeObserver obs = galleryRv.getViewTreeObserver();
                    // Same one-shot column recompute as the gallery grid, done before the GIF grid
                    // first draws.
                    obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            fixLayoutInternal(false);
                            galleryRv.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });

                }
                container.addView(gifLyt,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                return gifLyt;
            }
        }
    }

}
