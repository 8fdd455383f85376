/*
 * Builds the HTTP URLs that the background poller requests, either from a host and a path or
 * through ApiUrls.url for the fixed endpoints, and checks a URL's scheme before it is used.
 */
package lib.common.client.api;

import java.net.ProtocolException;

import app.api.ApiUrls;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.server.ServerApi2;

/**
 * URLs of the requests that the background poller sends to a server address by itself.
 */
public final class ServerUrls {

    /**
     * The URL that answers the address of the working server (JSON read by ResponseParser): the
     * given path on that host, or the server's own server_address path when none is stored.
     */
    public static String buildUrl(String address, String path) {
        String base = "http://" + ServerApi2.normalizeAddress(address) + "/";
        if (StringUtils.isEmpty(path)) {
            return base + ApiUrls.PREFIX + ApiUrls.SERVER_ADDRESS;
        }
        // The path's leading slash is dropped because the base already ends in one: path "/list"
        // gives the base plus "list", with no double slash.
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static void validate(String url) throws ProtocolException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || url.indexOf('/', 8) == 8) {
            throw new ProtocolException("Неверный адрес сервера: " + url);
        }
    }

    public static String orgUrl(String serverAddress) {
        return ApiUrls.url(serverAddress, ApiUrls.ORG);
    }

    public static String ordersUrl(String serverAddress) {
        return ApiUrls.url(serverAddress, ApiUrls.ORDERS);
    }

    public static String ordersInfoUrl(String serverAddress) {
        return ApiUrls.url(serverAddress, ApiUrls.ORDERS_INFO);
    }

    public static String newsUrl(String serverAddress) {
        return ApiUrls.url(serverAddress, ApiUrls.NEWS);
    }

    public static String pingUrl(String serverAddress) {
        return ApiUrls.url(serverAddress, ApiUrls.PING);
    }
}
