/*
 * Rewrites request URLs whose path holds "/data/" followed by slash-separated segments. toEpubPath
 * turns them into a local epub path; toRestUrl turns them into a REST URL. toRestUrl uses the
 * static apiEndpoint, which parseApiEndpoint updates from a URL's apiEndpoint query parameter. The
 * endpoint is shared by all callers and kept between calls.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Util class to convert API urls to their file equivalents.
 */
public final class ApiUrlResolver {
    /**
     * Null until a URL carrying apiEndpoint is parsed; afterwards it holds the last value seen,
     * even for URLs that lack the parameter.
     */
    private static String apiEndpoint = null;

    public static String toEpubPath(final String url) {

        StringBuilder newUrl = new StringBuilder();
        String strippedUrl = RequestRouter.toPath(url);

        int start = strippedUrl.indexOf("/data/");
        // Adding 6, the length of "/data/", keeps only what follows it. If "/data/" is absent,
        // start is -1 and the first five characters are dropped instead.
        strippedUrl = strippedUrl.substring(start + 6);

        String[] parts = strippedUrl.split("/");

        // Needs at least six segments, or parts[5] throws ArrayIndexOutOfBoundsException. Example:
        // tok/guid/user/x/978/a/b.css gives user/book/978/epub/a/b.css. parts[0], parts[1] and
        // parts[3] are not used here.
        String userName = parts[2];
        String ISBN = parts[4];
        StringBuilder filePath = new StringBuilder(parts[5]);

        if (parts.length > 5) {
            for (int i = 6; i < parts.length; i++) {

                filePath.append("/").append(parts[i]);
            }
        }

        newUrl.append(userName).append("/").append("book").append("/").append(ISBN).append("/").append("epub").append("/").append(filePath);
        return newUrl.toString();
    }

    public static void parseApiEndpoint(String url) {
        int start = url.indexOf("?");
        String paramString = null;

        // Only a '?' after position 0 starts the query; everything after the first '#' is dropped.
        if (start > 0) {
            paramString = url.substring(start + 1);
        }

        if (paramString != null) {
            start = paramString.indexOf("#");
            if (start > 0) {
                paramString = paramString.substring(0, start);
            }
        }

        final Map<String, String> queryPairs = new HashMap<String, String>();

        if (paramString != null) {
            final String[] pairs = paramString.split("&");

            for (String pair : pairs) {
                // Values are not URL-decoded, and a pair without '=' maps to an empty string.
                // Because split cuts at every '=', apiEndpoint=a=b yields just a.
                final String[] pParts = pair.split("=");
                queryPairs.put(pParts[0], pParts.length > 1 ? pParts[1] : "");
            }
        }

        String tmpUrl = queryPairs.get("apiEndpoint");

        if (tmpUrl != null) {
            apiEndpoint = tmpUrl;
        }
    }


    public static String toRestUrl(final String fileUrl) {
        StringBuilder newUrl = new StringBuilder();
        String strippedUrl = RequestRouter.toPath(fileUrl);

        int start = strippedUrl.indexOf("/data/");
        strippedUrl = strippedUrl.substring(start + 6);

        String[] parts = strippedUrl.split("/");

        // Same segment layout as toEpubPath. Example: tok/guid/user/x/978/a/b.css with endpoint E
        // gives E/cafescribe/rest/brytewave/epub/978/a/b.css?sessionToken=tok&deviceGuid=guid.
        String sessionToken = parts[0];
        String deviceGUID = parts[1];
        String ISBN = parts[4];
        StringBuilder filePath = new StringBuilder(parts[5]);

        if (parts.length > 5) {
            for (int i = 6; i < parts.length; i++) {

                filePath.append("/").append(parts[i]);
            }
        }

        // Parsed from the same URL just before use. If this URL has no apiEndpoint, the earlier
        // value is used, and "null" is appended when none was ever seen.
        parseApiEndpoint(fileUrl);
        newUrl.append(apiEndpoint).append("/").append("cafescribe").append("/").append("rest").append("/").append("brytewave").append("/").append("epub").append("/")
                .append(ISBN).append("/").append(filePath).append("?sessionToken=").append(sessionToken).append("&").append("deviceGuid=").append(deviceGUID);
        return newUrl.toString();
    }
}
