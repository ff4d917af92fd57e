/*
 * Stores RSS channels and their entries in a SQLite database and exposes them through content
 * URIs. A static UriMatcher turns channel and entry paths into codes, and query, doUpdate,
 * doDelete, doInsert, getType and openFile each switch on those codes. The projection maps limit
 * the columns that the list queries accept. The nested helper creates and upgrades the two tables,
 * picks the cache directory for thumbnail files held in the static thumbDir, and trims each
 * channel's old entries when it is constructed. Inserts look for an existing row first, matching
 * channels by title and link and entries by guid, then by title, thumb and pubdate, so that
 * fetching the same feed again updates rows instead of copying them.
 */
package com.mivorio.dev130378.app158042;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider
{
	/**
	 * Directory for entry thumbnail files. It stays null until a DatabaseHelper is constructed, so
	 * doInsert and deleteThumbs depend on getDatabaseHelper having run first.
	 */
	private static File thumbDir;
	private static final UriMatcher uriMatcher;
	/**
	 * Created lazily by getDatabaseHelper and reused on every later call.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Identity column maps handed to SQLiteQueryBuilder for the list queries. With a map set, the
	 * builder rejects any projection column the map does not contain.
	 */
	private static HashMap<String, String> channelProjection;
	private static HashMap<String, String> entryProjection;
	/**
	 * Codes returned by uriMatcher.match; the switches in this class compare against them, so they
	 * only need to be distinct.
	 */
	private static final int CHANNEL_DIR = 1;
	private static final int CHANNEL_ITEM = 2;
	private static final int CHANNEL_ICON = 7;
	private static final int ENTRY_DIR = 3;
	private static final int ENTRY_ITEM = 4;
	private static final int ENTRY_IN_CHANNEL = 5;

	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
	    private static final String DATABASE_NAME = "rssfeed.db";
	    /**
	     * onUpgrade asserts that the new version is 4 and handles only that case, so raising this
	     * number needs a matching case there.
	     */
	    private static final int DATABASE_VERSION = 4;

	    DatabaseHelper(Context context)
	    {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // getExternalCacheDir returns null when external storage is unavailable; the internal
            // cache directory is then used instead.
            thumbDir = context.getExternalCacheDir();
            if (thumbDir == null)
            {
                thumbDir = context.getCacheDir();
            }
            // getWritableDatabase inside trimOldEntries opens the database, running onCreate or
            // onUpgrade if needed, so constructing the helper already touches disk.
            trimOldEntries();
	    }

	    /**
	     * Deletes each name listed directly inside thumbDir. It is called only when the schema is
	     * rebuilt, because the rows that point at those files are being dropped.
	     */
	    private static void deleteThumbs()
	    {
	        if (thumbDir.isDirectory())
	        {
	            String[] children = thumbDir.list();
	            for (int i = 0; i < children.length; i++)
	            {
	                new File(thumbDir, children[i]).delete();
	            }
	        }
	    }

	    /**
	     * For each channel with more than 200 entries, keeps the 100 newest by pubdate and deletes
	     * the rest along with the files named in their _data column. For example, a channel
	     * holding 250 entries loses its 150 oldest, while one holding 180 is left alone. pubdate
	     * is a TEXT column, so "newest" follows SQLite's string ordering of the stored dates.
	     */
	    private void trimOldEntries()
	    {
            long channelId = 0;
            Cursor cursor = null;
            Cursor oldEntryFilenamesCursor = null;
            SQLiteDatabase db = getWritableDatabase();

            //trim old entries
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    // Column 0 is _id because of the column order in onCreate.
                    channelId = cursor.getLong(0);
                    SQLiteStatement countStatement = db.compileStatement("SELECT COUNT(*) FROM "
                                    + "rssfeed_entry" + " WHERE " + "channel_id" + "=" + channelId);
                    long entryCount = countStatement.simpleQueryForLong();
                    countStatement.close();
                    if (entryCount > 200)
                    {
                        //get the filenames to delete
                        oldEntryFilenamesCursor = db.rawQuery("SELECT * FROM "
                                + "rssfeed_entry" + " WHERE " + "_id" + " in( SELECT " + "_id" + " FROM rssfeed_entry WHERE " + "channel_id" + "=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100" + ")", null);
                        // The subquery's LIMIT -1 OFFSET 100 means no upper bound after skipping
                        // the 100 newest rows, so it selects every older entry of the channel.
                        if (oldEntryFilenamesCursor.moveToFirst())
                        {
                            do
                            {
                                int fileNameColumnIndex = oldEntryFilenamesCursor.getColumnIndex("_data");
                                // getColumnIndex returns -1 when the table has no _data column; in
                                // that case no files are removed, but the rows are still deleted
                                // below.
                                if (fileNameColumnIndex != -1)
                                {
                                    String fileName = oldEntryFilenamesCursor.getString(fileNameColumnIndex);
                                    File file = new File(fileName);
                                    if (file.exists())
                                    {
                                        file.delete();
                                    }
                                }
                            }
                            while (oldEntryFilenamesCursor.moveToNext());
                        }
                        oldEntryFilenamesCursor.close();
                        oldEntryFilenamesCursor = null;

                        // Runs after the files are removed so their paths can still be read, and
                        // reuses the same subquery so exactly the same rows go.
                        db.execSQL("DELETE FROM " + "rssfeed_entry" + " WHERE " + "_id" + " in( SELECT " + "_id" + " FROM rssfeed_entry WHERE " + "channel_id" + "=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100" + ")");
                    }
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
            if (oldEntryFilenamesCursor != null)
            {
                oldEntryFilenamesCursor.close();
            }
	    }

	    @Override
        public final void onCreate(SQLiteDatabase db)
	    {
	        // title and link are each UNIQUE on their own. A channel that matches an existing
	        // title but not its link is not found by findChannelId, its insert fails, and doInsert
	        // throws.
	        db.execSQL("CREATE TABLE rssfeed_channel ("
	                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + "title" + " TEXT UNIQUE,"
                    + "link" + " TEXT UNIQUE,"
                    + "last_update" + " TEXT"
	                + ");");

            // channel_id carries no foreign-key constraint, so entries stay in place when their
            // channel row is deleted. _data holds the thumbnail path that doInsert assigns and
            // openFileHelper opens.
            db.execSQL("CREATE TABLE " + "rssfeed_entry" + " ("
    	            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "channel_id" + " INTEGER,"
    	            + "title" + " TEXT,"
                    + "description" + " TEXT,"
                    + "summary" + " TEXT,"
                    + "content" + " TEXT,"
    	            + "link" + " TEXT,"
                    + "pubdate" + " TEXT,"
    	            + "updated" + " TEXT,"
                    + "author" + " TEXT,"
                    + "thumb" + " TEXT,"
                    + "has_been_read" + " boolean,"
                    + "media_link" + " TEXT,"
                    + "guid" + " TEXT,"
                    + "last_update" + " TEXT,"
    	            + "_data" + " TEXT"
    	            + ");");
	    }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
            // The assert only runs when assertions are enabled; in other builds any new version
            // other than 4 reaches the default branch.
            assert(newVersion == 4);
            switch (newVersion)
            {
            case 4:
                // For old versions 1 to 4 the cases fall through, each adding the columns
                // introduced after it. Upgrading from 2, for example, adds guid and then
                // last_update.
                if(oldVersion > 0 && oldVersion <= 4)
                {
                    switch(oldVersion)
                    {
                    case 1:
                        //add media_link column to item table
                        try
                        {
                            // A failing ALTER, such as a column that already exists, is swallowed
                            // so the remaining steps still run.
                            db.execSQL("ALTER TABLE " + "rssfeed_entry" + " ADD COLUMN media_link TEXT");
                        }
                        catch(SQLException ex)
                        {
                            //ignored
                        }
                        //FALLTHROUGH
                    case 2:
                        //add guid to item table
                        try
                        {
                            db.execSQL("ALTER TABLE " + "rssfeed_entry" + " ADD COLUMN guid TEXT");
                        }
                        catch(SQLException ex)
                        {
                            //ignored
                        }
                        //FALLTHROUGH
                    case 3:
                        //add last_update to item table
                        try
                        {
                            db.execSQL("ALTER TABLE " + "rssfeed_entry" + " ADD COLUMN last_update TEXT");
                        }
                        catch(SQLException ex)
                        {
                            //ignored
                        }
                        break;
                    case 4:
                        break;
                    }
                    // Returning here keeps the in-place upgrade from falling into the
                    // drop-and-recreate branch below.
                    return;
                }
                //FALLTHROUGH
            default:
                // Any other old version is not migrated: both tables are dropped, the thumbnail
                // files are deleted, and the schema is created again empty.
                db.execSQL("DROP TABLE IF EXISTS " + "rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS " + "rssfeed_entry");
                deleteThumbs();
    			onCreate(db);
    			break;
            }
	    }
	}

	static
	{
		// A "#" segment matches only digits. The ITEM codes and ENTRY_IN_CHANNEL later read that
		// id as path segment 1.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "channels", CHANNEL_DIR);
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "channels" + "/#", CHANNEL_ITEM);
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "channels" + "/#/icon", CHANNEL_ICON);
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "entries", ENTRY_DIR);
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "entries" + "/#", ENTRY_ITEM);
		// Here the numeric segment is a channel id, and query uses it to filter entries by
		// channel_id.
		uriMatcher.addURI("com.mivorio.dev130378.app158042.provider.RSSFeed", "entrieslist" + "/#", ENTRY_IN_CHANNEL);

		channelProjection = new HashMap<String, String>();
		channelProjection.put("_id", "_id");
		channelProjection.put("title", "title");
		channelProjection.put("last_update", "last_update");
		channelProjection.put("link", "link");

		entryProjection = new HashMap<String, String>();
		entryProjection.put("_id", "_id");
		entryProjection.put("channel_id", "channel_id");
		entryProjection.put("title", "title");
		entryProjection.put("description", "description");
		entryProjection.put("summary", "summary");
		entryProjection.put("content", "content");
		entryProjection.put("guid", "guid");
		entryProjection.put("link", "link");
		entryProjection.put("pubdate", "pubdate");
		entryProjection.put("updated", "updated");
		entryProjection.put("author", "author");
		entryProjection.put("thumb", "thumb");
		entryProjection.put("has_been_read", "has_been_read");
		entryProjection.put("last_update", "last_update");
		entryProjection.put("media_link", "media_link");
		entryProjection.put("_data", "_data");
	}

	/**
	 * Returns the _id of the channel whose title and link both equal the given values, or null
	 * when there is none. The cursor is closed in finally even if the query throws.
	 */
	private static Long findChannelId(SQLiteDatabase db, String title, String link)
	{
		Long channelId = null;
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery("SELECT * FROM " + "rssfeed_channel" + " WHERE " + "title" + "=? AND " + "link" + "=?", new String[] { title, link });
			if (cursor.moveToFirst())
			{
				channelId = cursor.getLong(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return channelId;
	}

	/**
	 * Returns null without querying when guid is null or empty. Otherwise it returns every column
	 * of the first matching entry in the channel as strings keyed by column name. When title is
	 * non-null the row must also match the title.
	 */
	private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
	{
		Map<String, String> map = null;
		Cursor cursor = null;

        if(guid != null && guid.length() > 0)
        {
    		try
    		{
                ArrayList<String> fields = new ArrayList<String>();
    			fields.add(guid);
                fields.add(Long.toString(channelId));
                String sql = "SELECT * FROM " + "rssfeed_entry"
                                + " WHERE " + "guid" + "=?"
                                + " AND " + "channel_id" + "=?";
                if(title != null)
                {
                    fields.add(title);
                    sql += " AND " + "title" + "=?";
                }
                cursor = db.rawQuery(sql, fields.toArray(new String[fields.size()]));
    			if (cursor.moveToFirst())
    			{
    			    Long id = cursor.getLong(0);
    			    map = new HashMap<String, String>();
    			    // _id is stored from getLong and formatted, so doInsert can parse it back with
    			    // Long.parseLong.
    			    map.put("_id", Long.toString(id));
    			    map.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
    			    //copy the remaining columns
    			    for (int i = 1; i < cursor.getColumnCount(); i++)
    			    {
    			        map.put(cursor.getColumnName(i), cursor.getString(i));
    			    }
    			}
    		}
    		finally
    		{
    			if (cursor != null)
    			{
    				cursor.close();
    			}
    		}
        }

		return map;
	}
	
    /**
     * Fallback match for entries without a stored guid. title, channel and thumb are always bound,
     * and pubdate is added only when non-null, so a null pubDate matches any date. The result is
     * built the same way as in findEntryByGuid.
     */
    private static Map<String, String> findEntryByTitle(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb)
    {
        Map<String, String> map = null;
        Cursor cursor = null;
        
        try
        {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add(title);
            fields.add(Long.toString(channelId));
            fields.add(thumb);
            String sql = "SELECT * FROM " + "rssfeed_entry"
                            + " WHERE " + "title" + "=?"
                            + " AND " + "channel_id" + "=?"
                            + " AND " + "thumb" + "=?";
            if (pubDate != null)
            {
                fields.add(pubDate);
                sql += " AND " + "pubdate" + "=?";
            }
            cursor = db.rawQuery(sql, fields.toArray(new String[fields.size()]));
            if (cursor.moveToFirst())
            {
                Long id = cursor.getLong(0);
                map = new HashMap<String, String>();
                map.put("_id", Long.toString(id));
                map.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                //copy the remaining columns
                for (int i = 1; i < cursor.getColumnCount(); i++)
                {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return map;
    }

	/**
	 * Reports whether any listed field differs. Stored values are Strings, so a new value of
	 * another type counts as changed. A field absent or null on both sides counts as unchanged.
	 * For example, stored title "A" and new title "A" are equal, while a stored null author and a
	 * new author "x" differ.
	 */
	private static boolean hasChanged(Map<String, String> existingValues, ContentValues newValues, List<String> fields)
	{
		boolean dirty = false;
		for (String field : fields)
		{
			Object existingValue = existingValues.get(field);
			Object newValue = newValues.get(field);
			if (existingValue == null || newValue == null)
			{
				//if one is null and the other isn't then this is changed
				if (!(existingValue == newValue))
				{
					dirty = true;
				}
			}
			else if (!existingValue.equals(newValue))
			{
				dirty = true;
			}
		}
		return dirty;
	}
	
	@Override
	public final int doUpdate( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		 // openHelper is supplied by the superclass.
		 SQLiteDatabase db = openHelper.getWritableDatabase();
		 int count;
		 String tableName;
		 switch(uriMatcher.match(uri))
		 {
		 case CHANNEL_ITEM:
		     // The item cases turn the id in the path into a filter ANDed with the caller's
		     // selection, then fall through to share the table choice. For example, entries/7 with
		     // selection "has_been_read=0" becomes "_id=7 AND (has_been_read=0)".
		     selection = "_id" + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
             //FALLTHROUGH
		 case CHANNEL_DIR:
             tableName = "rssfeed_channel";
             break;
		 case ENTRY_ITEM:
             selection = "_id" + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
             //FALLTHROUGH
		 case ENTRY_DIR:
			 tableName = "rssfeed_entry";
			 break;
		 default:
			 // entrieslist paths are not accepted for updates and land here.
			 throw new IllegalArgumentException("Unknown URI " + uri);
		 }
		 count = db.update(tableName, values, selection, selectionArgs);
		 // Observers are notified on the URI that was passed in, even when no row matched.
		 notifyChange(uri);
   		 return count;
    }
	
	@Override
	public final int doDelete( Uri uri, String where, String[] whereArgs)
	{
		 // Builds its filter the same way as doUpdate, so entries/7 deletes at most the row with
		 // _id 7.
		 SQLiteDatabase db = openHelper.getWritableDatabase();
		 int count;
		 String tableName;
		 switch(uriMatcher.match(uri))
		 {
		 case CHANNEL_ITEM:
             where = "_id" + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? (" AND (" + where + ')') : "");
             //FALLTHROUGH
		 case CHANNEL_DIR:
             tableName = "rssfeed_channel";
             break;
		 case ENTRY_ITEM:
             where = "_id" + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? (" AND (" + where + ')') : "");
             //FALLTHROUGH
		 case ENTRY_DIR:
			 tableName = "rssfeed_entry";
			 break;
		 default:
			 throw new IllegalArgumentException("Unknown URI " + uri);
		 }
		 count = db.delete(tableName, where, whereArgs);
		 notifyChange(uri);
   		 return count;
	}

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context)
    {
    	// The first call constructs the helper, which also sets thumbDir and trims old entries;
    	// later calls return the same instance.
    	if(dbHelper == null)
    	{
    		dbHelper = new DatabaseHelper(context);
    	}
    	return dbHelper;
    }

	@Override
	public final Uri doInsert(Uri uri, ContentValues values) 
	{
		// has_date is a caller-side flag with no matching column. It defaults to true and is
		// removed from the copy before any write, so the insert does not name an unknown column.
		Boolean hasDate = (values != null) ? values.getAsBoolean("has_date") : null;
		if(hasDate == null)
		{
			hasDate = true;
		}
        // Works on a copy so defaults and the _data path never reach the caller's ContentValues.
        ContentValues tempValues = (values != null) ? new ContentValues(values) : new ContentValues();
		if(tempValues.containsKey("has_date"))
		{
		    tempValues.remove("has_date");
		}
		
		Uri newUri = null;
		int match = uriMatcher.match(uri);
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (match)
		{
            case CHANNEL_DIR:
    			if (!tempValues.containsKey("title"))
    			{
    				Resources r = Resources.getSystem();
    				tempValues.put("title", r.getString(android.R.string.untitled));
    			}

    			if (!tempValues.containsKey("link"))
    			{
    				tempValues.put("link", "");
    			}

    			if (!tempValues.containsKey("last_update"))
    			{
    				tempValues.put("last_update", "");
    			}

    			// An existing channel with the same title and link is returned without inserting
    			// and without notifying observers.
    			Long channelId = findChannelId(db, (String) tempValues.get("title"), (String) tempValues.get("link"));
    			if (channelId == null)
    			{
    				// insert returns -1 on failure, for example when the UNIQUE constraint on
    				// title or on link is violated; that case throws below.
    				long rowId = db.insert("rssfeed_channel", "title", tempValues);
    				if (rowId >= 0)
    				{
    					newUri = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, rowId);
    					assert newUri != null;
    					notifyChange(newUri);
    				}
    				else
    				{
    					throw new IllegalStateException("could not insert content values: " + tempValues);
    				}
    			}
    			else
    			{
    				newUri = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, channelId);
    			}
    			break;
    
            case ENTRY_DIR:
    			if (!tempValues.containsKey("channel_id"))
    			{
    				// Entries without a channel are stored under channel 0.
    				tempValues.put("channel_id", 0L);
    			}
    
    			if (!tempValues.containsKey("title"))
    			{
    				Resources r = Resources.getSystem();
    				tempValues.put("title", r.getString(android.R.string.untitled));
    			}
    
    			if (!tempValues.containsKey("description"))
    			{
    				tempValues.put("description", "");
    			}

    			if (!tempValues.containsKey("summary"))
    			{
    				tempValues.put("summary", "");
    			}

    			if (!tempValues.containsKey("content"))
    			{
    				tempValues.put("content", "");
    			}

    			if (!tempValues.containsKey("link"))
    			{
    				tempValues.put("link", "");
    			}

    			if (!tempValues.containsKey("pubdate"))
    			{
    			    tempValues.put("pubdate", DateUtils.getCurrentDateString());
    			}

    			if (!tempValues.containsKey("updated"))
    			{
    				tempValues.put("updated", "");
    			}
    
    			if (!tempValues.containsKey("thumb"))
    			{
    				tempValues.put("thumb", "");
    			}

                if (!tempValues.containsKey("has_been_read"))
                {
                    tempValues.put("has_been_read", false);
                }
                
                //a non-empty updated field is used to detect changes
                boolean validUpdatedField = !tempValues.get("updated").equals("");

    			if (!tempValues.containsKey("media_link"))
    			{
    				tempValues.put("media_link", "");
    			}
    
    			if (!tempValues.containsKey("guid"))
    			{
    				tempValues.put("guid", "");
    			}

    			// An empty last_update is also replaced with the current date. As a result, a
    			// refetched entry without an updated value usually differs from the stored one in
    			// this field.
    			if (!tempValues.containsKey("last_update") || tempValues.get("last_update").equals(""))
    			{
                    tempValues.put("last_update", DateUtils.getCurrentDateString());
    			}

    			Long parentId = (Long) tempValues.get("channel_id");
    			String entryTitle = (String) tempValues.get("title");
                String entryGuid = (String) tempValues.get("guid");
                String entryThumb = (String) tempValues.get("thumb");

                String pubDate = null;
                // The guid lookup runs first. Only when it finds nothing does the title, thumb and
                // pubdate lookup run.
                Map<String, String> existingValues = findEntryByGuid(db, parentId, entryGuid, entryTitle);
                Long id = null;
                if(existingValues == null)
                {
                    // When the caller says the entry has no real date, the pubdate filled in above
                    // is not used to match, so a matching title and thumb are enough.
                    if (hasDate)
                    {
                        pubDate = (String) tempValues.get("pubdate");
                    }
                    //fall back to matching by title, thumb and pubdate
                    existingValues = findEntryByTitle(db, parentId, entryTitle, pubDate, entryThumb);
                }
                
    			if (existingValues == null)
    			{
    				// entry doesn't exist, insert it
    				try
    				{
    					long rowId = db.insert("rssfeed_entry", "title", tempValues);
    					if (rowId >= 0)
    					{
    						newUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, rowId);
    						//reserve a thumbnail file path for the entry
                            if (entryThumb != null && !entryThumb.equals(""))
                            {
                                if (!thumbDir.exists())
                                {
                                    thumbDir.mkdirs();
                                }
                                File thumbnailFile = new File(thumbDir, "thumb_" + rowId + ".bmp");
                                tempValues.put( "_data", thumbnailFile.getPath() );
                            }
                            else
                            {
                                tempValues.put( "_data", "" );
                            }
    						db.update("rssfeed_entry", tempValues, "_id" + "=?", new String[] { String.valueOf(rowId) });
    						assert newUri != null;
    						notifyChange(newUri);
    						return newUri;
    					}
    					else
    					{
    						throw new IllegalStateException("could not insert content values: " + tempValues);
    					}
    				}
    				catch (Exception ex)
    				{
    				    // Every failure in the block, including the IllegalStateException thrown
    				    // just above, reaches the caller wrapped in an IllegalStateException.
    				    throw new IllegalStateException("could not insert content values: " + tempValues, ex);
    				}
    			}
    			else
    			{
    				String entryId = (String) existingValues.get("_id");
    				id = entryId != null ? Long.parseLong(entryId) : null;
    				// With a non-empty updated value the stored row is always overwritten, but
    				// observers are told only when the stored updated text differs from the new
    				// one.
    				if (validUpdatedField && id != null)
    				{
                        String previousUpdated = existingValues.get("updated");
                        String newUpdated = (String) tempValues.get("updated");
    
    					// entry exists and has an updated field, notify only if that field changed
    					Uri uniqueUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
    					db.update("rssfeed_entry", tempValues, "_id" + "=?", new String[] { String.valueOf(id) });
    					assert uniqueUri != null;
    					if (previousUpdated != null)
    					{
    						previousUpdated.equals(newUpdated);
    					}
    					if (previousUpdated == null || !previousUpdated.equals(newUpdated))
    					{
    						notifyChange(uniqueUri);
    					}

    					return uniqueUri;
    				}

                    // without a usable updated field, compare the stored values;
                    // only changes to the header fields notify.
    				boolean headerChanged = hasChanged(existingValues, tempValues, Arrays.asList(new String[] { "title", "pubdate", "updated", "thumb", "media_link" }));
                    boolean dirty = headerChanged || hasChanged(existingValues, tempValues, Arrays.asList(new String[] { "description", "summary", "content", "link", "author", "last_update"}));
    
    				if (dirty)
    				{
    					Uri uniqueUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
    					db.update("rssfeed_entry", tempValues, "_id" + "=?", new String[] { String.valueOf(id) });
    					assert uniqueUri != null;
                        if (headerChanged)
                        {
                            // notify only for header changes
                            notifyChange(uniqueUri);
                        }
                        return uniqueUri;
    				}
    			}
    			// When nothing differs, the existing row's URI is returned with no write and no
    			// notification.
    			newUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
    			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return newUri;
	}
	
	@Override
	public String getType(Uri uri)
	{
		String returnVal = null;
		
		switch (uriMatcher.match(uri))
		{
		case CHANNEL_DIR:
			returnVal = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
			break;
		case CHANNEL_ITEM:
			returnVal = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
			break;
		case ENTRY_DIR:
			returnVal = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			break;
		case ENTRY_ITEM:
			returnVal = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
			break;
		// A channel's entry list is still a list of entries, so it shares the entry list type.
		case ENTRY_IN_CHANNEL:
			returnVal = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
   
		return returnVal;
	}
	
	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only entries/# is accepted, because the thumbnail path is kept in that entry's _data
        // column.
        if(uriMatcher.match(uri) != ENTRY_ITEM)
        {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }
        else
        {
            try
            {
                // openFileHelper queries this provider for the row's _data column and opens the
                // file at that path in the given mode.
                return openFileHelper(uri, mode);
            }
            catch(FileNotFoundException ex)
            {
                //rethrow without the original message
                throw new FileNotFoundException();
            }
        }
    }
	
    @Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String order = null;
		
		switch (uriMatcher.match(uri))
		{
		case CHANNEL_DIR:
			qb.setTables("rssfeed_channel");
			qb.setProjectionMap(channelProjection);
			break;
		// The item cases set no projection map, so any column name is accepted there, and the
		// filter comes from the id in the path.
		case CHANNEL_ITEM:
			qb.setTables("rssfeed_channel");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case ENTRY_DIR:
			qb.setTables("rssfeed_entry");
			qb.setProjectionMap(entryProjection);
			// List queries default to pubdate descending; a non-empty sortOrder from the caller
			// replaces this default.
			order = "pubdate" + " DESC";
			break;
		case ENTRY_ITEM:
			qb.setTables("rssfeed_entry");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case ENTRY_IN_CHANNEL:
			qb.setTables("rssfeed_entry");
			qb.appendWhere("channel_id" + "=" + uri.getPathSegments().get(1));
			qb.setProjectionMap(entryProjection);
			order = "pubdate" + " DESC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy = null;
		if (TextUtils.isEmpty(sortOrder))
		{
			orderBy = order;
		}
		else
		{
			orderBy = sortOrder;
		}

		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Cursors watch the request URI, so changes notified on that URI or below it prompt them
		// to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}
}
