package br.tv.ole.core.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.request.RequestOptions;

/**
 * Sets up Glide for the channel logos and programme icons: the same few images are shown at many
 * sizes, so both the downloaded data and the resized images are kept on disk.
 */
public final class GlideModuleConfig {
    private static final long DISK_CACHE_SIZE = 100L * 1024 * 1024;

    public static void configureGlide(Context context) {
        Glide.init(context, new GlideBuilder()
                .setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE))
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)));
    }
}
