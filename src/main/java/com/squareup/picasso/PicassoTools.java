package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache.
 */
public class PicassoTools {

    /**
     * Drops every bitmap from the memory cache of the given Picasso instance, so the next
     * requests load the images again.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
