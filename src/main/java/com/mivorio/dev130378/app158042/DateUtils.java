package com.mivorio.dev130378.app158042;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored by the feed provider: ISO-8601 UTC text, which sorts as it reads. Feed dates
 * (RFC-822, RFC-3339) are parsed and stored in that form.
 */
public final class DateUtils {
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String[] RFC822_FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz"
    };

    private DateUtils() {
    }

    /** Now, in the stored form. */
    public static String getCurrentDateString() {
        return formatDate(new Date());
    }

    /** date in the stored form. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parses the stored form, RFC-3339 and RFC-822 dates; null when the text is none of these. */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        text = text.trim();
        // RFC-3339 (the stored form is one): drop fractional seconds, write the zone as +hhmm
        String iso = text.replaceFirst("^(\\d{4}-\\d\\d-\\d\\d)[Tt ](\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?", "$1T$2");
        iso = iso.replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        Date date = parse(iso, "yyyy-MM-dd'T'HH:mm:ssZ");
        for (int i = 0; date == null && i < RFC822_FORMATS.length; i++) {
            date = parse(text, RFC822_FORMATS[i]);
        }
        return date;
    }

    /** date relative to now, for example "5 minutes ago". */
    public static String formatRelative(Date date, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException ex) {
            return null;
        }
    }
}
