/*
 * Checks, through the app's content resolver, how the feed provider merges an inserted item into
 * an existing row or adds a new one, and how it trims a channel that holds too many items. It also
 * checks what RssService.parseFeed returns for the RSS 2.0 stub file and for an inline Atom
 * document. The provider tests build rows with item() and read them back with queries. The trim
 * test fills channel 1 with 201 items and creates the first item's thumbnail file on disk. It then
 * sets the provider up again, so the trim runs on creation.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/** The feed provider's match and trim rules, and the feed parser on RSS 2.0 and Atom. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedRulesTest {
    private static final Uri ITEMS = FeedContract.ItemsContract.CONTENT_URI;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds an item row for channel 1, the id the trim test expects its channel to get; it has no
     * description and no thumbnail.
     */
    private static ContentValues item(String title, String guid, String pubdate, boolean hasDate) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", 1L);
        cv.put("title", title);
        cv.put("guid", guid);
        cv.put("pubdate", pubdate);
        cv.put("has_date", hasDate);
        return cv;
    }

    @Test
    public void providerMatchesItemsByGuidThenByTitleAndDate() {
        Uri byGuid = resolver.insert(ITEMS, item("A", "g-1", "2023-01-02T10:00:00Z", true));
        ContentValues changed = item("A", "g-1", "2023-01-05T10:00:00Z", true);
        changed.put("description", "changed");
        // Same guid with a later date and a new description: the provider returns the first row's
        // Uri, so the row is updated and not duplicated.
        assertEquals(byGuid, resolver.insert(ITEMS, changed));

        Uri undated = resolver.insert(ITEMS, item("B", "", "2023-01-02T10:00:00Z", false));
        // With an empty guid, an undated "B" matches the earlier undated "B" even though the
        // pubdate strings differ.
        assertEquals(undated, resolver.insert(ITEMS, item("B", "", "2023-01-03T10:00:00Z", false)));
        // A dated "B" with the same empty guid does not match the undated row and becomes a new
        // one.
        assertNotEquals(undated, resolver.insert(ITEMS, item("B", "", "2023-01-04T10:00:00Z", true)));

        Cursor c = resolver.query(ITEMS, new String[] { "title", "description" }, null, null, null);
        // Three rows: A, the undated B and the dated B.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        // The first row is A, and it now holds the description from the matching insert.
        assertEquals("changed", c.getString(1));
        c.close();
    }

    @Test
    public void providerTrimsAChannelOver200ItemsToTheNewest100() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("title", "http://localhost:18090/feed.xml");
        channel.put("link", "http://localhost:18090/feed.xml");
        assertEquals(1, ContentUris.parseId(resolver.insert(FeedContract.ChannelsContract.CONTENT_URI, channel)));
        ContentValues[] items = new ContentValues[201];
        for (int i = 0; i < items.length; i++) {
            // Item i is stamped i minutes after midnight (i = 125 gives 02:05), so Item 0 is the
            // oldest and Item 200 the newest.
            items[i] = item("Item " + i, "g-" + i, String.format("2023-01-01T%02d:%02d:00Z", i / 60, i % 60), true);
        }
        // Only Item 0 has a thumbnail, and the query below reads the local file path the provider
        // keeps for it in _data.
        items[0].put("thumb", "http://localhost:18090/1.jpg");
        resolver.bulkInsert(ITEMS, items);
        Cursor c = resolver.query(ITEMS, new String[] { "_data" }, "title = 'Item 0'", null, null);
        c.moveToFirst();
        File oldThumb = new File(c.getString(0));
        c.close();
        // The file must exist so that its deletion during the trim can be checked.
        assertTrue(oldThumb.createNewFile());

        // Setting the provider up again runs its creation, where the test expects the trim: 201
        // items is over 200, so only Items 101 to 200 stay.
        Robolectric.setupContentProvider(RSSFeedProvider.class);
        c = resolver.query(ITEMS, new String[] { "title" }, null, null, null);
        assertEquals(100, c.getCount());
        c.moveToLast();
        // In the query's default order the last row is Item 101, the oldest of the 100 kept.
        assertEquals("Item 101", c.getString(0));
        c.close();
        // Trimming Item 0 also removed its thumbnail file.
        assertFalse(oldThumb.exists());
    }

    @Test
    public void parserReadsRssItems() throws Exception {
        List<ContentValues> items = RssService.parseFeed(new FileInputStream("stubs/feed.xml"), 7, true, "2024-05-01T00:00:00Z");
        assertEquals(2, items.size());
        ContentValues full = items.get(0);
        assertEquals("item-1", full.getAsString("guid"));
        assertEquals("http://localhost:18090/page.html", full.getAsString("link"));
        assertEquals("2023-01-02T10:00:00Z", full.getAsString("pubdate"));
        assertEquals("http://localhost:18090/1.jpg", full.getAsString("thumb"));
        assertEquals("http://localhost:18090/track.mp3", full.getAsString("media_link"));
        assertEquals("Alice", full.getAsString("author"));
        assertTrue(full.getAsString("content").startsWith("<p>Full <b>HTML</b> body"));
        assertEquals(Long.valueOf(7), full.get("channel_id"));
        // An RSS item has no update time, so "updated" is present but empty.
        assertEquals("", full.getAsString("updated"));
        ContentValues undated = items.get(1);
        assertFalse(undated.getAsBoolean("has_date"));
        // For the undated item these keys are absent, not empty.
        assertFalse(undated.containsKey("pubdate") || undated.containsKey("thumb") || undated.containsKey("guid"));
        assertEquals("Plain text body", undated.getAsString("description"));
    }

    @Test
    public void parserReadsAtomEntries() throws Exception {
        // The first entry carries alternate and image enclosure links, a publish time with a
        // +02:00 offset and an update time with fractional seconds. The second entry has only an
        // update time.
        String atom = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title>"
                + "<link href=\"http://localhost/\"/><entry><title>Atom entry</title><id>urn:uuid:1</id>"
                + "<link rel=\"alternate\" href=\"http://localhost/a.html\"/>"
                + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://localhost/a.png\"/>"
                + "<published>2023-01-02T12:00:00+02:00</published><updated>2023-01-03T08:30:00.250Z</updated>"
                + "<author><name>Bob</name></author><summary>Short</summary>"
                + "<content type=\"html\">&lt;p&gt;Body&lt;/p&gt;</content></entry>"
                + "<entry><title>Only updated</title><id>urn:uuid:2</id><updated>2023-01-04T00:00:00Z</updated></entry></feed>";
        List<ContentValues> entries = RssService.parseFeed(new ByteArrayInputStream(atom.getBytes("UTF-8")), 7, true, "");
        assertEquals(2, entries.size());
        ContentValues entry = entries.get(0);
        assertEquals("Atom entry", entry.getAsString("title"));
        assertEquals("urn:uuid:1", entry.getAsString("guid"));
        assertEquals("http://localhost/a.html", entry.getAsString("link"));
        assertEquals("http://localhost/a.png", entry.getAsString("thumb"));
        // The offset is folded into UTC: 12:00+02:00 becomes 10:00Z.
        assertEquals("2023-01-02T10:00:00Z", entry.getAsString("pubdate"));
        // The fraction .250 is dropped from the update time.
        assertEquals("2023-01-03T08:30:00Z", entry.getAsString("updated"));
        assertEquals("Bob", entry.getAsString("author"));
        assertEquals("Short", entry.getAsString("summary"));
        // HTML escaped inside the content element comes back unescaped.
        assertEquals("<p>Body</p>", entry.getAsString("content"));
        // An entry with no published element takes its updated time as pubdate.
        assertEquals("2023-01-04T00:00:00Z", entries.get(1).getAsString("pubdate"));
    }
}
