/*
 * Builds the headers attached to web page loads: the package name, the version name, a millisecond
 * timestamp and a nonce. It adds a SHA-256 signature over the URL, those four values and the user
 * agent joined with "|", plus the user agent itself. validateHeaders only checks that all six
 * headers are present and non-empty. It never recomputes or compares the signature.
 */
package com.bellebex.sssr;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 网页请求的安全头部：应用包名、版本、时间戳、随机数和对这些值与URL的摘要。
 */
public class SecurityUtils {

    /**
     * These must match the keys that generateSecurityHeaders puts, or freshly generated headers
     * would fail validation.
     */
    private static final String[] REQUIRED_HEADERS = {
            "X-App-Package", "X-App-Version", "X-Timestamp", "X-Nonce", "X-Signature", "User-Agent"
    };

    public static String buildCustomUserAgent() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36 SSSR-App/"
                + BuildConfig.VERSION_NAME;
    }

    public static Map<String, String> generateSecurityHeaders(Context context, String url, String userAgent) {
        String packageName = context.getPackageName();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");

        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Package", packageName);
        headers.put("X-App-Version", BuildConfig.VERSION_NAME);
        headers.put("X-Timestamp", timestamp);
        headers.put("X-Nonce", nonce);
        // The order is url, package, version, timestamp, nonce, user agent; changing the order or
        // the separator changes every signature.
        headers.put("X-Signature", sha256(url + "|" + packageName + "|" + BuildConfig.VERSION_NAME
                + "|" + timestamp + "|" + nonce + "|" + userAgent));
        headers.put("User-Agent", userAgent);
        return headers;
    }

    public static boolean validateHeaders(Map<String, String> headers) {
        if (headers == null) return false;
        for (String name : REQUIRED_HEADERS) {
            String value = headers.get(name);
            if (value == null || value.isEmpty()) return false;
        }
        return true;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the 32-byte digest becomes a 64-character
                // string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // On failure the signature is an empty string, which validateHeaders then rejects.
            return "";
        }
    }
}
