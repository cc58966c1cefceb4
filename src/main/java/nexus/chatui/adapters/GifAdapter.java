/*
 * Shows a list of TenorObject items as RowItemGif cells and loads each item's first media entry's
 * tinygif URL with Glide. Tapping a cell sends that TenorMedia to the listener. Binding the last
 * item of a list whose size is a multiple of 24 calls nextGif. The list is held by reference, so
 * the owner can append to it and notify the adapter.
 */
package nexus.chatui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import nexus.chat.methods.TenorMedia;
import nexus.chat.methods.TenorObject;
import nexus.chatui.utils.GlideApp;
import nexus.chatui.widgets.rows.RowItemGif;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
    private Context context;
    private ArrayList<TenorObject> gifs;
    private GifListener listener;

    /**
     * nextGif defaults to a no-op, so a listener need only handle clicks.
     */
    public interface GifListener {
        void onGifClick(TenorMedia gif);

        default void nextGif() {

        }
    }

    public void setListener(GifListener listener) {
        this.listener = listener;
    }

    public GifAdapter(Context context, ArrayList<TenorObject> gifs) {
        this.context = context;
        this.gifs = gifs;
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GifViewHolder(new RowItemGif(context));
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        RowItemGif rowImage = (RowItemGif) holder.itemView;
        TenorObject gif = gifs.get(position);
        // Only the first media entry is used; an empty media array throws
        // ArrayIndexOutOfBoundsException.
        TenorMedia tenorMedia = gif.getMedia()[0];
        Glide.with(context)
                .load(tenorMedia.getTinygif().getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .into(rowImage.imageView);

        // Request the next page when the last item of a full page is shown
        if (position + 1 == gifs.size()) {
            // With 48 items, binding position 47 requests more; with 50 items nothing is
            // requested, so a list whose size is not a multiple of 24 stops paging.
            if (gifs.size() % 24 == 0) {
                if (listener != null) {
                    listener.nextGif();
                }
            }
        }

        // The listener is read at click time, so one set after binding still receives taps.
        rowImage.setOnClickListener(view -> {
            if (listener != null) {
                listener.onGifClick(tenorMedia);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return -1L;
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    class GifViewHolder extends RecyclerView.ViewHolder {
        GifViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


    @Override
    public void onViewRecycled(@NonNull GifViewHolder holder) {
        // Clearing on recycle cancels a pending load so it cannot land in a cell reused for
        // another GIF.
        GlideApp.with(context).clear(((RowItemGif) holder.itemView).imageView);
    }

}
