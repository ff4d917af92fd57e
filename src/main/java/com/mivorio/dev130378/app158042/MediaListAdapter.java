/*
 * Binds feed rows to RecyclerView cards: onBindViewHolder moves the one shared cursor to each row
 * and reads columns by name, and the click handlers move it again before passing it to the open or
 * share listener. The thumb's height follows its laid-out width times the h:w ratio from the
 * constructor, and big images decode at a power-of-two sample size.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

/**
 * One card per feed item of the cursor: thumbnail (the saved _data file), title, relative date
 * and a plain-text snippet. A tap opens the item, the share button shares it; the cursor is on
 * the item's row when a listener is called.
 */
public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ViewHolder> {
    public interface OnItemOpenListener {
        void onItemOpen(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final Context context;
    private final OnItemOpenListener openListener;
    private final OnItemShareListener shareListener;
    /** Thumbnail height over width, from "w:h". */
    private final float thumbRatio;
    /**
     * Binding and both click handlers move this one cursor, so its position is only meaningful
     * right after a moveToPosition.
     */
    private Cursor cursor;

    public MediaListAdapter(Context context, OnItemOpenListener openListener, OnItemShareListener shareListener,
            boolean mediaSupport, String aspectRatio) {
        this.context = context;
        this.openListener = openListener;
        this.shareListener = shareListener;
        // For "16:9" the ratio is 9/16 = 0.5625; text without a colon throws
        // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
        String[] sides = aspectRatio.split(":");
        this.thumbRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** Shows newCursor's rows and returns the previous cursor, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current adapter position keeps taps on the right row after inserts or
                // removals; NO_POSITION, for a holder no longer in the data, ignores the tap.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && cursor.moveToPosition(position))
                    openListener.onItemOpen(cursor, position);
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && cursor.moveToPosition(position))
                    shareListener.onItemShare(cursor, position);
            }
        });
        holder.thumb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A 400-pixel-wide thumb at 0.5625 gets height 225; comparing with the current
                // height stops an endless loop, since each change triggers another layout.
                int height = Math.round((right - left) * thumbRatio);
                if (v.getLayoutParams().height != height) {
                    v.getLayoutParams().height = height;
                    // requestLayout is posted because this callback runs during layout.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.thumb.requestLayout();
                        }
                    });
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor must have title, pubdate, summary, description, content and _data columns, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        cursor.moveToPosition(position);
        holder.title.setText(getString("title"));

        Date date = DateUtils.parseDate(getString("pubdate"));
        holder.date.setText(date != null ? DateUtils.formatRelative(date, new Date()) : "");

        String text = getString("summary");
        // The snippet takes the first non-empty of summary, description and content.
        if (text.equals(""))
            text = getString("description");
        if (text.equals(""))
            text = getString("content");
        // Html leaves U+FFFC where images were, and it becomes a space before trimming.
        holder.snippet.setText(Html.fromHtml(text).toString().replace('\uFFFC', ' ').trim());

        String path = getString("_data");
        // Without a readable file the bitmap is null, which clears any image left in a recycled
        // holder and hides the thumb.
        Bitmap bitmap = !path.equals("") && new File(path).isFile() ? decodeThumb(path) : null;
        holder.thumb.setImageBitmap(bitmap);
        holder.thumb.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /** The image at path, halved as long as the half is still at least 800 pixels wide. */
    private static Bitmap decodeThumb(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For a 3000-pixel-wide image, 1500 ≥ 800 so sample becomes 2, then 750 < 800 stops it,
        // giving a 1500-wide bitmap; below 1600 wide the image decodes at full size.
        while (options.outWidth / (sample * 2) >= 800)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // A file that is not an image decodes to null, which hides the thumb.
        return BitmapFactory.decodeFile(path, options);
    }

    private String getString(String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        // Null columns read as "", which the checks in onBindViewHolder compare against.
        return value != null ? value : "";
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        final TextView snippet;
        final View share;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.rss_thumb);
            title = (TextView) itemView.findViewById(R.id.rss_title);
            date = (TextView) itemView.findViewById(R.id.rss_date);
            snippet = (TextView) itemView.findViewById(R.id.rss_snippet);
            share = itemView.findViewById(R.id.rss_share);
        }
    }
}
