/*
 * Checks URLs against the HTTPS base given to the constructor: whether a URL has the same host and
 * port, whether it may be opened outside the app, the origin string, and cleaned download
 * filenames.
 */
package com.alvelio.hplbusinessbook;

import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
    static final int MAX_DOWNLOAD_BYTES = 20 * 1024 * 1024;
    private final URI base;

    /**
     * Throws IllegalArgumentException for a malformed URL, a non-HTTPS scheme, a missing host or
     * user info.
     */
    UrlPolicy(String appUrl) {
        base = URI.create(appUrl);
        if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null
                || base.getUserInfo() != null) {
            throw new IllegalArgumentException("APP_URL must be an HTTPS origin");
        }
    }

    String origin() {
        return "https://" + base.getHost() + (port(base) == 443 ? "" : ":" + port(base));
    }

    boolean trusted(String value) {
        try {
            URI target = URI.create(value);
            return "https".equalsIgnoreCase(target.getScheme())
                    && target.getUserInfo() == null
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && port(base) == port(target);
        } catch (RuntimeException error) {
            return false;
        }
    }

    boolean external(String value) {
        try {
            URI target = URI.create(value);
            String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(Locale.ROOT);
            // HTTPS links may point to any host.
            return (scheme.equals("https") && target.getHost() != null && target.getUserInfo() == null)
                    || scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms");
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * "a/b:c.pdf" becomes "a_b_c.pdf"; null, blank, "." or ".." become "download", and names are
     * cut to 120 chars.
     */
    static String filename(String suggestion) {
        String name = suggestion == null ? "download" : suggestion
                .replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_")
                .trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "download";
        return name.substring(0, Math.min(name.length(), 120));
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
