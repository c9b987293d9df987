/*
 * Checks values before sharing: a digits-only phone number is turned into a WhatsApp JID, and file
 * bytes are checked against a size cap and a leading signature.
 */
package com.alvelio.hplbusinessbook;

final class SharePolicy {
    /**
     * Accepts 8 to 15 digits with no leading zero, so "+4915112345678" gives null.
     */
    static String whatsAppJid(String value) {
        return value != null && value.matches("[1-9][0-9]{7,14}")
                ? value + "@s.whatsapp.net" : null;
    }

    /**
     * The size cap is 20,971,520 bytes; any other MIME type fails.
     */
    static boolean valid(byte[] bytes, String mime) {
        if (bytes == null || bytes.length > 20 * 1024 * 1024) return false;
        // Leading magic bytes: "%PDF-" for PDF, the PNG file signature for PNG.
        int[] signature = "application/pdf".equals(mime)
                ? new int[] {37, 80, 68, 70, 45}
                : "image/png".equals(mime)
                ? new int[] {137, 80, 78, 71, 13, 10, 26, 10} : null;
        if (signature == null || bytes.length < signature.length) return false;
        for (int i = 0; i < signature.length; i++) {
            // Java bytes are signed, so masking with 0xff makes 137 comparable.
            if ((bytes[i] & 0xff) != signature[i]) return false;
        }
        return true;
    }
}
