/*
 * Shows the photos and videos of the current AlbumEntry as RowItemImage cells with checkboxes and
 * a video duration badge. Selection lives in a map keyed by image id. Each toggle updates the map
 * and passes the whole map to OnPhotoClick. getItemCount also reports whether the album is empty
 * through showEmptyView. setPhotosLoaded swaps the album and setSelectionReset clears the
 * selection; both rebind every cell.
 */
package nexus.chatui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.util.HashMap;
import java.util.Locale;

import nexus.chatui.R;
import nexus.chatui.utils.ChatImageUtils.AlbumEntry;
import nexus.chatui.utils.ChatImageUtils.PhotoEntry;
import nexus.chatui.utils.GlideApp;
import nexus.chatui.widgets.rows.RowItemImage;
import nexus.core.NCPCore;

public class PhotosRVAdapter extends RecyclerView.Adapter<PhotosRVAdapter.PhotoViewHolder> {
    private Context context;
    private OnPhotoClick clickListener;
    /**
     * Only setSelectionReset empties this map; switching albums with setPhotosLoaded keeps earlier
     * selections.
     */
    private HashMap<Integer, PhotoEntry> selectedPhotos = new HashMap<>();
    private AlbumEntry selectedAlbum;

    public interface OnPhotoClick {
        void onClickPhoto(HashMap<Integer, PhotoEntry> selectedPhotos);

        void showEmptyView(boolean view);
    }

    public PhotosRVAdapter(Context context, OnPhotoClick clickListener) {
        this.clickListener = clickListener;
        this.context = context;
        // Matches getItemId returning -1 for every row.
        setHasStableIds(false);
    }

    public void setPhotosLoaded(AlbumEntry albumEntry) {
        this.selectedAlbum = albumEntry;
        notifyDataSetChanged();
    }

    public void setSelectionReset() {
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PhotosRVAdapter.PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhotosRVAdapter.PhotoViewHolder(new RowItemImage(context));
    }

    @Override
    public void onBindViewHolder(@NonNull PhotosRVAdapter.PhotoViewHolder holder, int position) {
        RowItemImage rowImage = (RowItemImage) holder.itemView;
        // The checkbox is made visible before the guards below, so even a cell that returns early
        // shows it.
        rowImage.checkBox.setVisibility(View.VISIBLE);

        // A missing album, a missing photo list or a position past its end leaves the cell unbound
        // instead of throwing.
        if (selectedAlbum == null || selectedAlbum.getPhotos() == null || selectedAlbum.getPhotos().size() <= position) {
            return;
        }

        PhotoEntry photoEntry = selectedAlbum.getPhotos().get(position);
        if (photoEntry == null) {
            return;
        }
        if (photoEntry.isVideo()) {
            rowImage.videoInfo.setVisibility(View.VISIBLE);
            // The duration is split into minutes and a two-digit remainder, so 125 shows as
            // "2:05".
            int min = photoEntry.getDuration() / 60;
            int sec = photoEntry.getDuration() - min * 60;
            rowImage.videoTime.setText(String.format(Locale.getDefault(), "%d:%02d", min, sec));
        } else {
            rowImage.videoInfo.setVisibility(View.GONE);
        }

        // The thumbnail is preferred, the full path is the fallback, and the placeholder drawable
        // is used when neither exists.
        String path = photoEntry.getThumbPath();
        if (path == null) {
            path = photoEntry.getPath();
        }

        if (path != null) {
            GlideApp.with(context)
                    .asBitmap()
                    .load(Uri.parse("file://" + path))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .transition(BitmapTransitionOptions.withCrossFade(200))
                    .into(rowImage.imageView);
        } else {
            rowImage.imageView.setImageResource(R.drawable.map_placeholder);
        }

        // The check state comes from the map on every bind, so a recycled cell never keeps another
        // photo's mark.
        rowImage.setChecked(selectedPhotos.containsKey(photoEntry.getImageId()), false);

        rowImage.checkFrame.setOnClickListener(view -> {
            if (selectedPhotos.containsKey(photoEntry.getImageId())) {
                selectedPhotos.remove(photoEntry.getImageId());
                rowImage.setChecked(false, true);
            } else {
                // The size limit applies only when adding; deselecting always succeeds. An
                // oversized photo shows a toast and stays unselected, but the listener is still
                // called.
                if (photoEntry.getSize() <= NCPCore.Companion.getMaxFileSize()) {
                    photoEntry.setSelectedTime(System.currentTimeMillis());
                    selectedPhotos.put(photoEntry.getImageId(), photoEntry);
                    rowImage.setChecked(true, true);
                } else {
                    Toast.makeText(view.getContext(), R.string.max_file_size, Toast.LENGTH_LONG).show();
                }
            }
            // The listener receives the adapter's own map, not a copy, so later toggles change
            // what it holds.
            if (clickListener != null) {
                clickListener.onClickPhoto(selectedPhotos);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return -1L;
    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this often, so showEmptyView may be called repeatedly with the same
        // value.
        int count = 0;
        if (selectedAlbum != null)
            count = selectedAlbum.getPhotos().size();
        if (count == 0) {
            if (clickListener != null) {
                clickListener.showEmptyView(true);
            }
        } else {
            if (clickListener != null) {
                clickListener.showEmptyView(false);
            }
        }
        return count;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onViewRecycled(@NonNull PhotoViewHolder holder) {
        // Clearing on recycle cancels a pending load so it cannot land in a reused cell.
        GlideApp.with(context).clear(((RowItemImage) holder.itemView).imageView);
    }

}
