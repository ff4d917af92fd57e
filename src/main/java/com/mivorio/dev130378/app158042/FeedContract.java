/*
 * Builds the feed provider's content URIs from one authority, channels under /channels and feed
 * items under /entries.
 */
package com.mivorio.dev130378.app158042;

import android.net.Uri;

/**
 * Content URIs of RSSFeedProvider. The paths match the provider's UriMatcher.
 */
public final class FeedContract {
    /**
     * Both URIs use this authority, so it must match the authority the provider is registered
     * under.
     */
    private static final String AUTHORITY = "com.mivorio.dev130378.app158042.provider.RSSFeed";

    private FeedContract() {
    }

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelsContract() {
        }
    }

    public static final class ItemsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private ItemsContract() {
        }
    }
}
