package com.mivorio.dev130378.app158042;

/**
 * How a feed list opens a tapped item (RSSActivityBase.ItemAction): DEFAULT shows it in the detail screen.
 */
public final class RssViewType {
    public static final int DEFAULT = RSSActivityBase.ItemAction.ACTION_DETAIL;

    private RssViewType() {
    }
}
