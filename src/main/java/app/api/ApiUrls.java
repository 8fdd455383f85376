/*
 * Builds client-API request URLs from a server address and a path constant. url normalises the
 * server through ServerApi2, then joins the fixed scheme, the prefix and the path; cardsUrl is url
 * applied to the cards path.
 */
package app.api;

import ru.calbeto.maximaclient.app.server.ServerApi2;

/**
 * URLs of the dispatch server's client API: every request goes to http://{server}/clientapi_2/{path}.
 * The table of paths, the lines each one takes and what it answers is at the top of ServerApi2;
 * the paths that more than one class sends to are named here.
 */
public final class ApiUrls {
    public static final String PREFIX = "clientapi_2/";

    public static final String PING = "ping";
    public static final String SERVER_ADDRESS = "server_address";
    public static final String ORG = "org";
    public static final String ORDERS = "orders";
    public static final String ORDERS_INFO = "orders_info";
    public static final String NEWS = "news";
    public static final String CARDS = "cards";

    public static String url(String server, String path) {
        // The path is appended with no encoding, so it must already be safe to place in a URL; any
        // query text in it passes through unchanged.
        return "http://" + ServerApi2.normalizeAddress(server) + "/" + PREFIX + path;
    }

    /**
     * The card list kept by the server (signed body with the phone, encrypted reply).
     */
    public static String cardsUrl(String server) {
        return url(server, CARDS);
    }
}
