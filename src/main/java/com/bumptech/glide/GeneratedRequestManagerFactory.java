/*
 * Supplies Glide's RequestManagerRetriever with request managers of the app's GlideRequests class,
 * so managers it retrieves are GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * What Glide's annotation processor generates beside GeneratedAppGlideModuleImpl: request managers are the
 * app's GlideRequests.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
                                @NonNull Context context) {
        // The four arguments pass through unchanged, and the GlideRequests is returned typed as a
        // plain RequestManager.
        return new nexus.chatui.utils.GlideRequests(glide, lifecycle, treeNode, context);
    }
}
