/*
 * Rewrites Picasso image requests for the listed CDN and storage hosts, leaving other hosts
 * unchanged. An "origin" query swaps the path's size segment for "/orig". Otherwise, a request
 * with a target size either keeps its path when "no_transform" is present or gets a square crop
 * segment of the closest supported size. Every rewritten URI is rebuilt from scheme, authority and
 * path, so its query string is dropped.
 */
package com.calmedor.android.app.network;

import android.net.Uri;
import android.os.Build;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.util.HashSet;

public class CdnRequestTransformer implements Picasso.RequestTransformer {

    private static final boolean DEBUG = false;
    /**
     * Must stay in ascending order, because `findProperSize` stops scanning at the first size that
     * is no closer.
     */
    private static final int[] AVAILABLE_SIZES = {20, 50, 70, 100, 200, 320, 400, 640, 768, 1536};

    private static final HashSet<String> AVAILABLE_HOSTS = new HashSet<>();

    static {
        AVAILABLE_HOSTS.add("cdn.media-app.example");
        AVAILABLE_HOSTS.add("storage.media-app.example");
        AVAILABLE_HOSTS.add("alpha-cdn.media-app.example");
        AVAILABLE_HOSTS.add("alpha-storage.media-app.example");
        AVAILABLE_HOSTS.add("beta-cdn.media-app.example");
        AVAILABLE_HOSTS.add("beta-storage.media-app.example");
        AVAILABLE_HOSTS.add("cdn.dating-app.example");
        AVAILABLE_HOSTS.add("storage.dating-app.example");
        AVAILABLE_HOSTS.add("alpha-cdn.dating-app.example");
        AVAILABLE_HOSTS.add("alpha-storage.dating-app.example");
        AVAILABLE_HOSTS.add("beta-cdn.dating-app.example");
        AVAILABLE_HOSTS.add("beta-storage.dating-app.example");
    }

    @Override
    public Request transformRequest(Request request) {
        LOGD("uri = " + request.uri);
        if (request.uri != null) {
            final Uri uri = request.uri;
            String host = uri.getHost();
            if (AVAILABLE_HOSTS.contains(host)) {
                // `getBooleanQueryParameter` exists only from Honeycomb on; older systems treat
                // any "origin" value, even "false", as set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        uri.getBooleanQueryParameter("origin", false) :
                        uri.getQueryParameter("origin") != null) {
                    // The first segment such as "/c200x200", "/s50x50" or "/640x480" becomes
                    // "/orig", so "/p/c200x200/a.jpg?origin=1" becomes "/p/orig/a.jpg".
                    String path = uri.getPath().replaceFirst("/[cs]?\\d+x\\d+", "/orig");
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme(uri.getScheme())
                            .authority(uri.getAuthority())
                            .encodedPath(path);
                    LOGD("uri with origin image = " + builder.build());
                    Request.Builder builder1 = request.buildUpon();
                    request = builder1.setUri(builder.build()).build();
                } else if (request.targetWidth > 0 || request.targetHeight > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            uri.getBooleanQueryParameter("no_transform", false) :
                            uri.getQueryParameter("no_transform") != null) {
                        // Keeps the path as is and only removes the query parameters.
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme(uri.getScheme())
                                .authority(uri.getAuthority())
                                .encodedPath(uri.getPath());
                        LOGD("uri without transform = " + builder.build());
                        Request.Builder builder1 = request.buildUpon();
                        request = builder1.setUri(builder.build()).build();
                    } else {
                        String path = uri.getPath();
                        int max = Math.max(request.targetWidth, request.targetHeight);
                        int min = Math.min(request.targetWidth, request.targetHeight);
                        // A very uneven box is evened out: 100x300 gives min 100 ≤ 150, so 200 is
                        // used; a width of 300 with height 0 gives 150.
                        if (min <= max / 2) min = (min + max) / 2;
                        LOGD("max target dimen = " + min);
                        int size = findProperSize(min);
                        // A path without a size segment keeps its path, though its query is still
                        // dropped.
                        path = path.replaceFirst("/[cs]?\\d+x\\d+", "/c" + size + "x" + size);
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme(uri.getScheme())
                                .authority(uri.getAuthority())
                                .encodedPath(path);
                        LOGD("transformed uri = " + builder.build());
                        Request.Builder builder1 = request.buildUpon();
                        request = builder1.setUri(builder.build()).build();
                    }
                }
            }
        }
        return request;
    }

    /**
     * Walks the sizes upward while each one is strictly closer to `value` than the previous. It
     * stops at the first size that is farther or equally close, or at any size above 240 that
     * exceeds `value`. Examples: 150 gives 100 (the tie with 200 stops the walk), 300 gives 200,
     * 350 gives 320, 700 gives 640, and anything above 1536 gives 1536.
     */
    private static int findProperSize(int value) {
        int size = AVAILABLE_SIZES[0];
        int minOffset = Integer.MAX_VALUE;
        for (int possibleSize : AVAILABLE_SIZES) {
            int offset;
            if (possibleSize  > 240 && possibleSize > value) {
                break;
            }
            if ((offset = Math.abs((possibleSize - value))) >= minOffset) {
                break;
            }
            minOffset = offset;
            size = possibleSize;
        }
        LOGD("findProperSize: size = " + size);
        return size;
    }

    private static void LOGD(String s) {
    }
}
