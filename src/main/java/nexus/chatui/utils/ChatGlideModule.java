package nexus.chatui.utils;

import android.content.Context;
import androidx.annotation.NonNull;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import java.io.InputStream;

/**
 * The app's Glide module; Glide's generated API for it is GlideApp, GlideRequests, GlideRequest
 * and GlideOptions in this package. Letter avatars (GlideAvatar.Avatar) load like any image.
 */
@GlideModule
public final class ChatGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(GlideAvatar.Avatar.class, InputStream.class, new GlideAvatar.AvatarModelLoaderFactory());
    }
}
