package com.mivorio.dev130378.app158042;

/**
 * The view-binding helper of the feed list screens; one instance is shared (Rss21552, Rss21553).
 */
public class ItemBindingUtils extends ItemBindingUtilsBase {
    public ItemBindingUtils() {
    }
}
