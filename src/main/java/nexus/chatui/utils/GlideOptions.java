package nexus.chatui.utils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link RequestOptions} of this app's Glide API, as Glide generates it; the default options
 * {@link GlideRequests} keeps.
 *
 * @see RequestOptions
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  /**
   * @see RequestOptions#apply(BaseRequestOptions)
   */
  @Override
  @NonNull
  @CheckResult
  public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
    return (GlideOptions) super.apply(options);
  }

  /**
   * @see RequestOptions#clone()
   */
  @Override
  @CheckResult
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }
}
