package com.cydevia.lagudmasiv;

import java.util.Locale;

/**
 * Statistics of a SHOUTcast v1 server, as published on its 7.html page. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * for example {@code <html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>}.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 when the source is connected, 0 when the server has no source. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String title;

    StreamMetadata(final int status, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate, final String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /** The shared "no metadata" instance; callers compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song title, "" when the server gives none. */
    String getTitle() {
        return title;
    }

    /**
     * Parses a 7.html page. Returns null when the page does not hold the six numeric fields. The
     * title is everything after the sixth comma, so commas inside it are kept.
     */
    static StreamMetadata parse(final String page) {
        if (page == null) {
            return null;
        }
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start);
            int end = lower.indexOf("</body", start);
            body = start < 0 ? "" : page.substring(start + 1, end > start ? end : page.length());
        }
        body = body.replaceAll("<[^>]*>", "").trim();

        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = fields.length > 6 ? decodeEntities(fields[6].trim()) : "";
        return new StreamMetadata(values[1], values[0], values[4], values[2], values[3], values[5], songTitle);
    }

    /**
     * Decodes the character references servers put in titles: the five XML entities and numeric
     * ones such as &#39; or &#x27;. Anything else is left as it is.
     */
    private static String decodeEntities(final String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = text.substring(i + 1, semi);
                String decoded = null;
                if ("amp".equals(name)) {
                    decoded = "&";
                } else if ("lt".equals(name)) {
                    decoded = "<";
                } else if ("gt".equals(name)) {
                    decoded = ">";
                } else if ("quot".equals(name)) {
                    decoded = "\"";
                } else if ("apos".equals(name)) {
                    decoded = "'";
                } else if (name.charAt(0) == '#') {
                    try {
                        boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                        int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                        if (Character.isValidCodePoint(code)) {
                            decoded = new String(Character.toChars(code));
                        }
                    } catch (NumberFormatException e) {
                        decoded = null;
                    }
                }
                if (decoded != null) {
                    out.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
