package com.mivorio.dev130378.app158042;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per stream or track URL. The map is shared between the main
 * thread and the loader, saver and updater threads, so its records live in a concurrent map.
 * Records are saved as one JSON object keyed by URL.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    FileDeleteListener deleteListener;
    Callbacks.ResultListener statusListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {

        this.deleteListener = deleteListener;

    }

    public boolean contains(String uri) {

        return uri != null && items.containsKey(uri);

    }

    public boolean isCached(String uri) {

        CacheItem item = (uri != null) ? items.get(uri) : null;
        return item != null && item.downloaded;

    }

    /**
     * The stored path of a tracked URL. Callers also pass a record's file name: an absolute path
     * is returned as it is, any other name is resolved inside the cache folder.
     */
    public String getFilePath(String uri) {

        if (uri == null || uri.length() == 0) return "";
        CacheItem item = items.get(uri);
        if (item != null) return item.fileName;
        if (new File(uri).isAbsolute()) return uri;
        return new File(getCacheDir(), uri).getPath();

    }

    public CacheItem getItem(String uri) {

        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();

    }

    public CacheItem.CacheState getState(String uri) {

        return getItem(uri).state;

    }

    public void setStatus(String uri, CacheItem.CacheState state) {

        record(uri).state = state;
        if (statusListener != null) statusListener.onResult(uri, state);

    }

    public void setDownloaded(String uri, boolean downloaded) {

        record(uri).downloaded = downloaded;

    }

    public void setFilePath(String uri, String path) {

        record(uri).fileName = path;

    }

    public void setProgress(String uri, int progress) {

        record(uri).progress = progress;

    }

    public String getCacheDir() {

        return new File(MivorioApplication.context.getCacheDir(), "audio").getPath();

    }

    /**
     * The same URL always gets the same file: a name derived from the URL, with the URL's
     * extension.
     */
    public String createFilePath(String uri) {

        String name = UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) name += "." + extension;
        return new File(getCacheDir(), name).getPath();

    }

    /**
     * The other map's records are the newer ones and replace records of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {

        if (other != null) items.putAll(other.items);

    }

    void writeTo(OutputStream out) throws IOException {

        try {

            JSONObject root = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("state", item.state.name());
                record.put("fileName", item.fileName);
                record.put("downloaded", item.downloaded);
                record.put("progress", item.progress);
                root.put(entry.getKey(), record);

            }
            out.write(root.toString().getBytes(UTF_8));

        }
        catch (JSONException e) {

            throw new IOException(e.getMessage());

        }

    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);

        AudioCacheMap map = new AudioCacheMap(null);
        try {

            JSONObject root = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                JSONObject record = root.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.fileName = record.getString("fileName");
                item.downloaded = record.getBoolean("downloaded");
                item.progress = record.getInt("progress");
                map.items.put(key, item);

            }

        }
        catch (JSONException | IllegalArgumentException e) {

            throw new IOException(e.getMessage());

        }
        return map;

    }

    private CacheItem record(String uri) {

        CacheItem item = items.get(uri);
        if (item == null) {

            CacheItem created = new CacheItem();
            item = items.putIfAbsent(uri, created);
            if (item == null) item = created;

        }
        return item;

    }

    /**
     * Told of the outcome when a record's file is deleted.
     */
    public interface FileDeleteListener {

        void onDeleted(String key, String path, boolean success);

    }

}
