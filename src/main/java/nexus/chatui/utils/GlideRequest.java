/*
 * Wraps Glide's RequestBuilder so that every chained option, listener, thumbnail and load call
 * returns this subclass rather than the base builder, letting callers keep a GlideRequest through
 * a whole chain. Apart from getDownloadOnlyRequest, each override only delegates to the same
 * method on RequestBuilder and narrows the returned type with a cast. The cast holds because the
 * base builder returns either this object or a clone of it, and clone keeps the runtime class.
 * Instances are created by GlideRequests.as(), or by getDownloadOnlyRequest when the base builder
 * needs a File-typed copy.
 */
package nexus.chatui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * A {@link com.bumptech.glide.RequestBuilder} whose chained option methods return
 * {@link GlideRequest}.
 *
 * @see com.bumptech.glide.RequestBuilder
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
    implements Cloneable {
    /**
     * Builds a request for transcodeClass that starts from the settings of other.
     * getDownloadOnlyRequest uses it to turn any builder into a File request. It is
     * package-private, so only code in this package can create a request this way.
     */
    GlideRequest(@androidx.annotation.NonNull Class<TranscodeType> transcodeClass,
        @androidx.annotation.NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);

    }

    /**
     * Builds an empty request bound to requestManager, which tracks the request and clears it with
     * its lifecycle. GlideRequests.as() is the caller and passes the class the result is
     * transcoded to, such as Drawable.class.
     */
    GlideRequest(@androidx.annotation.NonNull Glide glide,
        @androidx.annotation.NonNull RequestManager requestManager,
        @androidx.annotation.NonNull Class<TranscodeType> transcodeClass,
        @androidx.annotation.NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);

    }

    @Override
    @androidx.annotation.NonNull
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // The copy inherits this builder's model and options, and DOWNLOAD_ONLY_OPTIONS is then
        // applied on top. Returning GlideRequest here keeps download-only builders in this
        // subclass as well.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // The multiplier scales the target size. For example, 0.5 against a 200 x 200 target
        // decodes at 100 x 100. The value is passed through unchanged, so any range check belongs
        // to the base builder.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(
        boolean useUnlimitedSourceGeneratorPool) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(
            useUnlimitedSourceGeneratorPool);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    /**
     * With true, the load is served only from the memory or disk caches. A cache miss ends in
     * failure instead of a source fetch, so the error and listener handling must cover that case.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(
        @androidx.annotation.NonNull DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> priority(
        @androidx.annotation.NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * Placeholder shows while loading, fallback shows when the model is null, and error shows when
     * loading fails. Each comes in a nullable Drawable overload and a resource-id overload, and
     * all of them are forwarded as given.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(
        @androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(
        @androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> error(
        @androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> theme(
        @androidx.annotation.Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * Fixes the target size in pixels regardless of the view size; for example, override(300, 200)
     * decodes for a 300 x 200 box. The single-argument form below is the square case, size x size.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    /**
     * The key is mixed into the cache key, so changing it forces a fresh load for the same model.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> signature(
        @androidx.annotation.NonNull Key signature) {
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    /**
     * Generic over Y, so the type of value is checked against the option at compile time.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> set(
        @androidx.annotation.NonNull Option<Y> option,
        @androidx.annotation.NonNull Y value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> decode(
        @androidx.annotation.NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeFormat(
        @androidx.annotation.NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * The annotation limits value to 0 through 100, the same scale as Bitmap.compress quality.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0L,
        to = 100L) int value) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(value);
    }

    /**
     * The time is in microseconds, not milliseconds: two seconds into a video is frame(2_000_000).
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> frame(@IntRange(from = 0L) long frameTimeMicros) {
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> format(
        @androidx.annotation.NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> downsample(
        @androidx.annotation.NonNull DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * The annotation allows 0 up to Integer.MAX_VALUE, and the value is in milliseconds.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> timeout(@IntRange(from = 0L, to =
        Integer.MAX_VALUE) int value) {
        return (GlideRequest<TranscodeType>) super.timeout(value);
    }

    /**
     * The optional variants apply the transformation only to resource types that have one
     * registered and skip other types. centerCrop and the other non-optional forms fail for such
     * types instead.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(
        @androidx.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * Several transformations are applied in the order given; for example, a centre crop first and
     * then rounded corners.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(
        @androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    /**
     * Deprecated alias of the varargs transform, kept so that existing callers still get a
     * GlideRequest back.
     */
    @Deprecated
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transforms(
        @androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalTransform(
        @androidx.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(
        @androidx.annotation.NonNull Class<Y> resourceClass,
        @androidx.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> transform(
        @androidx.annotation.NonNull Class<Y> resourceClass,
        @androidx.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    /**
     * Clears the transformations set earlier in the chain, including any that arrived through
     * apply().
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * After lock(), the base class refuses further option changes on this builder. Pair it with
     * autoClone() so that later changes go to copies instead.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> lock() {
        return (GlideRequest<TranscodeType>) super.lock();
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> autoClone() {
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    /**
     * Merges the given options onto this request. Only the fields set in requestOptions replace
     * the current ones, so calling it late in a chain can override options chained before it.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> apply(
        @androidx.annotation.NonNull BaseRequestOptions<?> requestOptions) {
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transition(
        @androidx.annotation.NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * listener replaces every listener added so far, and null clears them all. addListener below
     * appends to the list instead.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> listener(
        @androidx.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> addListener(
        @androidx.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * errorBuilder runs only after this request fails. A null argument removes any error request
     * set earlier.
     */
    @androidx.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> error(
            @androidx.annotation.Nullable RequestBuilder<TranscodeType> errorBuilder) {
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    /**
     * Shorthand that builds the error request by loading object with this request's settings.
     */
    @androidx.annotation.NonNull
    @SuppressWarnings({"unchecked", "CheckResult"})
    @Override
    public GlideRequest<TranscodeType> error(
            @androidx.annotation.Nullable Object object) {
        return (GlideRequest<TranscodeType>) super.error(object);
    }

    @androidx.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> thumbnail(
            @androidx.annotation.Nullable RequestBuilder<TranscodeType> thumbnailBuilder) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilder);
    }

    @androidx.annotation.NonNull
    @SuppressWarnings("unchecked")
    @SafeVarargs
    @Override
    public final GlideRequest<TranscodeType> thumbnail(
            @androidx.annotation.Nullable RequestBuilder<TranscodeType>...
                thumbnailBuilders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilders);
    }

    @androidx.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> thumbnail(
        @androidx.annotation.Nullable List<RequestBuilder<TranscodeType>> thumbnailBuilders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilders);
    }

    /**
     * Loads a thumbnail at the given fraction of the target size; for example, 0.1 of 400 x 400
     * gives 40 x 40.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Sets the model. With a null model, the request shows the fallback drawable, or the error
     * drawable when no fallback is set.
     */
    @SuppressWarnings("unchecked")
    @androidx.annotation.NonNull
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.DrawableRes @androidx.annotation.Nullable Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @Deprecated
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @Deprecated @androidx.annotation.Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * Here the model is raw encoded image bytes.
     */
    @androidx.annotation.NonNull
    @androidx.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @androidx.annotation.Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Copies the builder and its options, so the copy can change without touching this one. The
     * cast holds because Object.clone keeps the runtime class.
     */
    @SuppressWarnings("CheckResult")
    @androidx.annotation.NonNull
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
