/*
 * Plugs text avatars into Glide: an Avatar model, holding text, size and font size, is turned into
 * a PNG stream of a generated initials image. The factory builds a loader, buildLoadData keys the
 * request by text, width and height, and AvatarFetcher derives the initials, renders them through
 * ViewUtils and compresses the bitmap. Two Avatars that differ only in fontSize share a cache key.
 */
package nexus.chatui.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import nexus.appui.utils.ViewUtils;

public class GlideAvatar implements ModelLoader<GlideAvatar.Avatar, InputStream> {

    /**
     * Registered with Glide to create loaders for Avatar models; teardown has nothing to release.
     */
    public static class AvatarModelLoaderFactory implements ModelLoaderFactory<Avatar, InputStream> {

        @Override
        public ModelLoader<Avatar, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new GlideAvatar();
        }

        @Override
        public void teardown() {
        }
    }

    public static class Avatar {

        String data;
        int width;
        int height;
        int fontSize;

        /**
         * Null or blank text is replaced with "#", so rendering always has a character.
         */
        public Avatar(String data, int width, int height, int fontSize) {
            if (data == null || data.trim().isEmpty())
                data = "#";
            this.data = data;
            this.width = width;
            this.height = height;
            this.fontSize = fontSize;
        }

        /**
         * Does not normalize the text and uses defaults of 112 by 112 with font size 50; the
         * fetcher later replaces null or blank text.
         */
        public Avatar(String data) {
            this.data = data;
            this.width = 112;
            this.height = 112;
            this.fontSize = 50;
        }

        public static Avatar getAvatar(String code) {
            return new Avatar(code);
        }
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Avatar avatar, int width, int height, Options options) {
        // The key ignores fontSize as well as the width, height and options Glide passes in.
        String sign = "code:" + avatar.data + "width:" + avatar.width + "heigth:" + avatar.height;
        return new ModelLoader.LoadData<>(new ObjectKey(sign), new AvatarFetcher(avatar));
    }

    @Override
    public boolean handles(Avatar avatar) {
        return true;
    }

    class AvatarFetcher implements DataFetcher<InputStream> {

        private Avatar avatar;

        AvatarFetcher(Avatar avatar) {
            this.avatar = avatar;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            Bitmap bitmap;
            // Needed because the one-argument constructor can leave the text null or blank.
            if (avatar.data == null || avatar.data.trim().isEmpty()) {
                avatar.data = "#";
            }
            // Initials come from words separated by one or more spaces. One word gives its first
            // character, and two or more give the first characters of the first two words, so "Ann
            // Lee Smith" yields "AL".
            String[] split = avatar.data.trim().split(" +");
            if (split.length == 1) {
                bitmap = ViewUtils.getBitmap(ViewUtils.getEmptyAvatar(String.valueOf(split[0].charAt(0))));
            } else if (split.length >= 2) {
                bitmap = ViewUtils.getBitmap(ViewUtils.getEmptyAvatar(String.valueOf(split[0].charAt(0))
                        .concat(String.valueOf(split[1].charAt(0)))));
            } else {
                // Fallback "#" when the split yields no words.
                bitmap = ViewUtils.getBitmap(ViewUtils.getEmptyAvatar("#"));
            }
            // A null bitmap reports failure to Glide instead of passing a null stream.
            if (bitmap != null) {
                callback.onDataReady(bitmapToInputStream(bitmap));
            } else {
                callback.onLoadFailed(new Exception("TextDrawable not generated"));
            }
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Tells Glide the data was produced in memory rather than fetched remotely.
            return DataSource.MEMORY_CACHE;
        }
    }

    private static InputStream bitmapToInputStream(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect, and the whole image is buffered in
        // memory before being wrapped as a stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return new ByteArrayInputStream(outStream.toByteArray());
    }
}
