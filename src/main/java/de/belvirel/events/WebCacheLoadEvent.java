package de.belvirel.events;

import de.belvirel.cache.CacheItemsBlock;

/**
 * Fired to load content of the web view cache.
 *
 */
public class WebCacheLoadEvent {

    public CacheItemsBlock cacheBlock;

    /**
     * The block is stored as given, without copying.
     */
    public WebCacheLoadEvent(CacheItemsBlock cacheBlock) {
        this.cacheBlock= cacheBlock;
    }
}
