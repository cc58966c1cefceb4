package nexus.chatui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;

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
     * Copies the other builder's model and options into a request of a different transcode class.
     * getDownloadOnlyRequest uses it to turn this builder into a File request.
     */
    GlideRequest(@android.support.annotation.NonNull Class<TranscodeType> transcodeClass,
        @android.support.annotation.NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);

    }

    /**
     * Used by GlideRequests.as(...), so every typed request that manager hands out starts here.
     */
    GlideRequest(@android.support.annotation.NonNull Glide glide,
        @android.support.annotation.NonNull RequestManager requestManager,
        @android.support.annotation.NonNull Class<TranscodeType> transcodeClass,
        @android.support.annotation.NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);

    }

    /**
     * Keeps download-only chains typed as GlideRequest<File>. DOWNLOAD_ONLY_OPTIONS is applied
     * after the copy, so it takes precedence over the copied options it sets.
     */
    @Override
    @android.support.annotation.NonNull
    protected GlideRequest<File> getDownloadOnlyRequest() {
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * Every override below only narrows the return type so chains stay GlideRequest. The cast
     * holds because the superclass returns this builder or a clone of it, and a clone keeps the
     * runtime class. CheckResult applies because the returned instance may be a copy rather than
     * this one.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(
        boolean useUnlimitedSourceGeneratorPool) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(
            useUnlimitedSourceGeneratorPool);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    /**
     * When true, a request that misses the caches fails instead of fetching from the source.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    /**
     * The strategy is part of the options, so two requests that differ only in strategy are not
     * interchangeable.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(
        @android.support.annotation.NonNull DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> priority(
        @android.support.annotation.NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * A null drawable is accepted and means no placeholder. The int overload below takes a
     * resource id instead.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(
        @android.support.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    /**
     * Used when the model passed to load(...) is null, which is distinct from error(...) for a
     * failed load.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(
        @android.support.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> error(
        @android.support.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> theme(
        @android.support.annotation.Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * Fixes the target size in pixels instead of measuring the view.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * Uses the same value for both width and height. For example, override(200) requests 200 x
     * 200.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> signature(
        @android.support.annotation.NonNull Key signature) {
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> set(
        @android.support.annotation.NonNull Option<Y> option,
        @android.support.annotation.NonNull Y value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> decode(
        @android.support.annotation.NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeFormat(
        @android.support.annotation.NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * Only meaningful for lossy encode formats. The annotated range is 0 to 100 inclusive.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0L,
        to = 100L) int value) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(value);
    }

    /**
     * Time in microseconds, not milliseconds, and never negative. For example, 1,500,000 selects
     * the frame at 1.5 s.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> frame(@IntRange(from = 0L) long frameTimeMicros) {
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> format(
        @android.support.annotation.NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> downsample(
        @android.support.annotation.NonNull DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * The annotated range is 0 to Integer.MAX_VALUE.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> timeout(@IntRange(from = 0L, to =
        Integer.MAX_VALUE) int value) {
        return (GlideRequest<TranscodeType>) super.timeout(value);
    }

    /**
     * The optional* variants apply the transform only to resource types it supports and skip the
     * rest. The plain variants below require a matching transformation.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    /**
     * Replaces previously set bitmap transformations rather than adding to them.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(
        @android.support.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * Multiple transformations are applied in argument order.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(
        @android.support.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    /**
     * Same effect as transform(Transformation...). Kept only for callers of the deprecated name.
     */
    @Deprecated
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transforms(
        @android.support.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalTransform(
        @android.support.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(
        @android.support.annotation.NonNull Class<Y> resourceClass,
        @android.support.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> transform(
        @android.support.annotation.NonNull Class<Y> resourceClass,
        @android.support.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    /**
     * Removes transformations set earlier in this chain, including fit or crop defaults.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * After lock, further option changes on this instance are rejected unless autoClone was set.
     * Call it last on options that are shared.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> lock() {
        return (GlideRequest<TranscodeType>) super.lock();
    }

    /**
     * Later changes on a locked instance apply to a copy, leaving the shared one untouched.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> autoClone() {
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    /**
     * Merges the given options over the current ones. Fields set in requestOptions win.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> apply(
        @android.support.annotation.NonNull BaseRequestOptions<?> requestOptions) {
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> transition(
        @android.support.annotation.NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * Replaces any listeners added so far. Use addListener to keep them.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> listener(
        @android.support.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    /**
     * Appends to the listener list, so listeners run in the order they were added.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    public GlideRequest<TranscodeType> addListener(
        @android.support.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * This builder is started only if the primary request fails. A null argument clears it.
     */
    @android.support.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> error(
            @android.support.annotation.Nullable RequestBuilder<TranscodeType> errorBuilder) {
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    /**
     * Loads the given model with this request's options if the primary load fails.
     */
    @android.support.annotation.NonNull
    @SuppressWarnings({"unchecked", "CheckResult"})
    @Override
    public GlideRequest<TranscodeType> error(
            @android.support.annotation.Nullable Object object) {
        return (GlideRequest<TranscodeType>) super.error(object);
    }

    /**
     * Loads in parallel with the main request and is shown until the full resource arrives.
     */
    @android.support.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> thumbnail(
            @android.support.annotation.Nullable RequestBuilder<TranscodeType> thumbnailBuilder) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilder);
    }

    /**
     * Marked final because the language allows SafeVarargs only on final, static or private
     * methods.
     */
    @android.support.annotation.NonNull
    @SuppressWarnings("unchecked")
    @SafeVarargs
    @Override
    public final GlideRequest<TranscodeType> thumbnail(
            @android.support.annotation.Nullable RequestBuilder<TranscodeType>...
                thumbnailBuilders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilders);
    }

    @android.support.annotation.NonNull
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> thumbnail(
        @android.support.annotation.Nullable List<RequestBuilder<TranscodeType>> thumbnailBuilders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilders);
    }

    /**
     * Loads the same model scaled by sizeMultiplier, for example 0.25 for a quarter-size preview.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Accepts any model type. A model with no registered loader fails only when the request runs,
     * not here.
     */
    @SuppressWarnings("unchecked")
    @android.support.annotation.NonNull
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    /**
     * Nullable boxed id. The annotation marks it as a drawable resource.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.DrawableRes @android.support.annotation.Nullable Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    /**
     * URL overload kept only for existing callers. It takes the same path as the other load
     * overloads.
     */
    @Deprecated
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @Deprecated @android.support.annotation.Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * The bytes are the encoded image data, not decoded pixels.
     */
    @android.support.annotation.NonNull
    @android.support.annotation.CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> load(
            @android.support.annotation.Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * The cast holds because clone keeps the runtime class. The result is a separate builder whose
     * changes do not affect this one.
     */
    @SuppressWarnings("CheckResult")
    @android.support.annotation.NonNull
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
