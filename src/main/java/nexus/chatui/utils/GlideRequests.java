/*
 * Extends Glide's RequestManager so that every request it hands out is a GlideRequest and its
 * default options are stored as GlideOptions. as() is the one place a request is created.
 * asBitmap, asGif, asDrawable, the load overloads, downloadOnly, download and asFile are inherited
 * paths that reach it, which is why casting their results back to GlideRequest holds.
 * setRequestOptions converts whatever defaults arrive before handing them to the superclass.
 */
package nexus.chatui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * A {@link com.bumptech.glide.RequestManager} that creates {@link GlideRequest} instances and
 * keeps its default options as {@link GlideOptions}.
 *
 * @see com.bumptech.glide.RequestManager
 */
public class GlideRequests extends RequestManager {
    /**
     * The lifecycle and tree node tie this manager's requests to an Activity or Fragment, so the
     * requests are paused and cleared along with it.
     */
    public GlideRequests(@androidx.annotation.NonNull Glide glide, @androidx.annotation.NonNull Lifecycle lifecycle, @androidx.annotation.NonNull RequestManagerTreeNode treeNode, @androidx.annotation.NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @androidx.annotation.NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
        @androidx.annotation.NonNull Class<ResourceType> resourceClass) {
        // Creates the only kind of request this manager returns; each typed entry point below ends
        // here.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Merges onto the current defaults, whereas setDefaultRequestOptions replaces them. Both are
     * synchronized on this manager, so concurrent changes to the defaults happen one at a time.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
        @androidx.annotation.NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @androidx.annotation.NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
        @androidx.annotation.NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * The listener is added to every request this manager starts afterwards, alongside any
     * listeners set on the request itself.
     */
    @androidx.annotation.NonNull
    @Override
    public GlideRequests addDefaultRequestListener(
        @androidx.annotation.NonNull RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * Every load overload produces a Drawable request; for example, load(String) on a path yields
     * GlideRequest<Drawable>. Call asBitmap() first to get Bitmap results instead.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.RawRes @androidx.annotation.DrawableRes @androidx.annotation.Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<Drawable> load(
            @androidx.annotation.Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * A File-typed request that fetches into the disk cache without decoding. download(model)
     * below is the same request with the model already set.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<File> download(
            @androidx.annotation.Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    /**
     * Also File-typed, but unlike downloadOnly it goes through asFile's own options in the base
     * manager.
     */
    @androidx.annotation.NonNull @androidx.annotation.CheckResult
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(
        @androidx.annotation.NonNull RequestOptions toSet) {
        // Defaults that are already GlideOptions pass through unchanged. Any other RequestOptions
        // is copied into a new GlideOptions by apply, so the stored defaults keep the subclass
        // type and still carry every field set in toSet.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
