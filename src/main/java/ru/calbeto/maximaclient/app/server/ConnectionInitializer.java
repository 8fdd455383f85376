/*
 * Searches for a reachable server address on a background thread and reports progress to a
 * listener. start() launches a PingThread that calls restart() and then connect() once per signal.
 * connect() first pings the last saved address, if there is one, once per run; after that it sends
 * one request per server entry taken from AppSettings, chosen by the entry's kind. Answers return
 * through onRequestSuccess and onRequestError, which route them by the request-id fields. A feed
 * or URL answer yields an address that is then pinged; a successful ping saves that address and
 * ends the loop through finishAttempt.
 */
package ru.calbeto.maximaclient.app.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import lib.common.client.api.ServerUrls;
import app.api.response.FeedResponse;
import lib.core.client.api.response.ResponseParser;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.IdGenerator;
import app.net.ServerResponse;
import common.CryptoHelper;
import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class ConnectionInitializer {
    static ConnectionInitializer instance;
    /**
     * True while the PingThread loop should keep running. run() sets it and finishAttempt clears
     * it.
     */
    boolean connecting = false;
    boolean connected;
    protected SharedPreferences preferences;
    /**
     * Held through a WeakReference, so this singleton does not keep the listener alive. Every
     * callback goes through listener.get().
     */
    WeakReference<ConnectionListener> listener;
    Context context;
    /**
     * Millisecond time of the current attempt, set by run() and restart(). isPendingRequest also
     * matches a request id equal to this value.
     */
    long startTime = 0;
    /**
     * Each request-id field holds the id of the outstanding request of one kind, or 0 when there
     * is none. onRequestSuccess and onRequestError route answers by comparing against these
     * fields.
     */
    long directRequestId = 0;
    /**
     * Tells whether the answer to directRequestId is encrypted and must be decrypted with
     * AppSettings.cipherKey and cipherIv before it is parsed.
     */
    boolean directFlag = false;
    long pingRequestId = 0;
    long googleRequestId = 0;
    long intRequestId = 0;
    long googleIntRequestId = 0;


    private ConnectionInitializer(final Context context, final ConnectionListener listener) {
        this.context = context;
        this.listener = new WeakReference<>(listener);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }


    /**
     * Writes a debug line only when the boolean resource R.bool.isd is true.
     */
    private void log(final String message) {
        if (context.getResources().getBoolean(R.bool.isd)) {
            Logger.debug(message);
        }
    }

    /**
     * Synchronized, so two first calls cannot create two instances. Only the first call's context
     * and listener are kept; the arguments of later calls are ignored.
     */
    public static synchronized ConnectionInitializer getInstance(final Context context, final ConnectionListener listener) {
        if (instance == null) {
            instance = new ConnectionInitializer(context, listener);
        }
        return instance;
    }


    /**
     * Starts a server check of a candidate address under a fresh pingRequestId.
     */
    private void pingServerAddress(final String address) {
        pingRequestId = IdGenerator.nextLongId();
        Logger.trace(
                context, "ConnectionInitializator. Проверяем адрес сервера: " + address);

        // The address is saved before the check because a successful ping reads it back from
        // preferences in onRequestSuccess instead of carrying it with the request.
        AppSettings.saveServerAddress(context, preferences, address);

        MaximaClientServiceProxy.getInstance().requestServerCheck(pingRequestId, address);
    }

    /**
     * Runs one connection attempt on the PingThread, via restart(). It cancels and zeroes every
     * outstanding request id so that late answers to them no longer match. It stops the loop when
     * there is no network. Otherwise it pings the saved address once per run, or sends one request
     * for the next server entry.
     */
    private void connect() {
        try {
            showMessage(context.getString(R.string.connecting_to_server_get_server_address));

            if (directRequestId != 0) {
                ServerApi2.getInstance().cancelRequest(directRequestId);
                directRequestId = 0;
                // directFlag belongs to the cancelled direct request, so it is reset together with
                // it.
                directFlag = false;
            }
            if (googleRequestId != 0) {
                ServerApi2.getInstance().cancelRequest(googleRequestId);
                googleRequestId = 0;
            }
            if (pingRequestId != 0) {
                ServerApi2.getInstance().cancelRequest(pingRequestId);
                pingRequestId = 0;
            }
            if (intRequestId != 0) {
                ServerApi2.getInstance().cancelRequest(intRequestId);
                intRequestId = 0;
            }
            if (googleIntRequestId != 0) {
                ServerApi2.getInstance().cancelRequest(googleIntRequestId);
                googleIntRequestId = 0;
            }

            // With no network, finishAttempt ends the loop instead of retrying, so start() has to
            // be called again.
            if (!ServerApi2.isNetworkAvailable(context)) {
                //Плохая сеть
                listener.get().onWarning(
                        context.getString(R.string.error_no_connection));
                finishAttempt();
                connecting = false;
                return;
            }

            // retryPending is false at the start of each run. The saved address is therefore
            // pinged only on the first attempt of a run, and later attempts go through the server
            // list.
            if (!retryPending) {

                final var prevServerAddress = AppSettings.getServerAddress(context, preferences);

                if (!StringUtils.isEmpty(prevServerAddress)) {
                    // пробуем последний сохранённый адрес
                    pingRequestId = IdGenerator.nextLongId();
                    Logger.trace(
                            context,
                            "ConnectionInitializator. Отправляем ping-запрос по последнему активному адресу сервера: " + prevServerAddress + "(idRequest=" + pingRequestId + ")");

                    MaximaClientServiceProxy.getInstance().requestServerCheck(pingRequestId, prevServerAddress);

                    // The return leaves the server list untouched for this attempt. The ping's
                    // answer then either finishes the search or signals the next attempt.
                    retryPending = true;
                    return;
                }
            }

            // пробуем адреса по очереди
            final var entry = AppSettings.nextServerEntry(context, preferences);
            // On a null entry, the attempt reports an error through onProgress and ends the loop.
            if (entry == null) {
                listener.get().onProgress(
                        context.getString(R.string.error_no_initial_servers));
                finishAttempt();
                connecting = false;
                return;
            }
            // send requests
            if (entry.kind == 1) {
                // Kind 1 asks for a feed whose title carries the server address.
                googleRequestId = IdGenerator.nextLongId();
                Logger.trace(
                        context,
                        "ConnectionInitializator. Отправляем запрос на  (Google): " + googleRequestId);

                MaximaClientServiceProxy.getInstance().requestFeed(googleRequestId, entry.address);
            } else if (entry.kind == 0) {
                // Kind 0 fetches a URL that answers with the server address.
                showMessage(
                        context.getString(R.string.connecting_to_server_request_server_address));

                Logger.trace(
                        context,
                        "ConnectionInitializator. Отправляем запрос на  (url): " + entry.address);

                // entry.enabled becomes directFlag, so when it is set the answer is decrypted
                // before it is parsed.
                requestUrl(entry.address, entry.enabled);
            } else if (entry.kind == 2) {
                // Kind 2 is already an address, so it is pinged directly.
                pingRequestId = IdGenerator.nextLongId();
                Logger.trace(
                        context,
                        "ConnectionInitializator. Отправляем ping-запрос по direct-адресу сервера: " + entry.address + "(idRequest=" + pingRequestId + ")");

                // Saved before the ping for the same reason as in pingServerAddress.
                AppSettings.saveServerAddress(context, preferences, entry.address);

                MaximaClientServiceProxy.getInstance().requestServerCheck(pingRequestId, entry.address);
            } else if (entry.kind == 11) {
                // Kind 11 is also a feed, but the address taken from its title is then fetched
                // again as a URL instead of being pinged.
                googleIntRequestId = IdGenerator.nextLongId();
                Logger.trace(
                        context,
                        "ConnectionInitializator. Отправляем запрос на  (google-int): " + googleIntRequestId);

                MaximaClientServiceProxy.getInstance().requestFeed(googleIntRequestId, entry.address);
            } else if (entry.kind == 10) {
                showMessage(
                        context.getString(R.string.connecting_to_server_request_server_address));

                // Kind 10 fetches a URL under intRequestId. The address in that answer is then
                // requested again through requestUrl.
                intRequestId = IdGenerator.nextLongId();
                Logger.trace(
                        context,
                        "ConnectionInitializator. Отправляем запрос на  (url-int): " + intRequestId);

                MaximaClientServiceProxy.getInstance().requestUrl(intRequestId, entry.address);
            }
        } catch (final Exception ex) {
            // In debug builds the error goes to the listener as a status; otherwise it goes to the
            // log. A failure while reporting is only logged.
            try {
                if (AppSettings.isDebug(context)) {
                    listener
                            .get().onStatus(
                                    String.format(
                                            context.getString(R.string.error_message__open_servers_list),
                                            ex.getMessage()));
                } else {
                    Logger.logError(
                            String.format(
                                    context.getString(R.string.error_message__open_servers_list),
                                    ex.getMessage()), ex);
                }
            } catch (
                    final Exception exInner) {
                Logger.exception(exInner);
            }
        }
    }


    private void reportError(final String message) {
        listener.get().onError(message);
    }

    private void notifyFinished() {
        listener.get().onFinished();
    }

    /**
     * Shares directRequestId with kind-0 entries. Answers to the URLs built in the feed and
     * url-int branches are therefore also handled by the direct branch of onRequestSuccess, where
     * directFlag decides whether to decrypt.
     */
    private void requestUrl(final String url, final boolean enabled) {
        directRequestId = IdGenerator.nextLongId();
        this.directFlag = enabled;
        MaximaClientServiceProxy.getInstance().requestUrl(directRequestId, url);
    }

    /**
     * Success path: finishAttempt ends the loop, the address becomes both the saved address and
     * AppSettings.defaultServerKey, the current ServerApi2 connection is dropped, and the listener
     * is told the search has finished.
     */
    private void applyServerAddress(final String address) {
        finishAttempt();

        AppSettings.saveServerAddress(context, preferences, address);
        AppSettings.defaultServerKey = address;

        ServerApi2.getInstance().disconnect();

        notifyFinished();
    }

    private void showMessage(final String message) {
        listener.get().onMessage(message);
    }

    /**
     * connecting is cleared before the signal, so the woken loop exits instead of calling
     * restart().
     */
    private void finishAttempt() {
        connecting = false;
        pingThread.signal();
    }

    /**
     * True when the id is one of the five request ids or equals the startTime value.
     */
    public boolean isPendingRequest(final long requestId) {
        return requestId == startTime
                || requestId == directRequestId
                || requestId == googleRequestId
                || requestId == pingRequestId
                || requestId == intRequestId
                || requestId == googleIntRequestId;

    }

    /**
     * Routes an answer by its request id. A ping success ends the search, and feed and URL answers
     * lead to a further request. A parse error, an empty feed title or a failed response signals
     * the thread to make a new attempt.
     */
    public void onRequestSuccess(final long requestId, final Object dataObject) {
        log("ConnectionInitializator.RequestResultSuccess: " + requestId);
        ServerResponse result = null;

        // The pinged address was saved before the check, so it is read back here.
        if (requestId == pingRequestId) {
            applyServerAddress(AppSettings.getServerAddress(this.context, preferences));
            return;
        } else if (requestId == googleRequestId) {
            try {
                result = FeedResponse.fromObject(dataObject);
            } catch (final IllegalArgumentException iaex) {
                if (AppSettings.isDebug(context)) {
                    listener.get().onException(iaex);
                } else {
                    Logger.exception(iaex);
                }

                reportError(iaex.getMessage());
                pingThread.signal();

                return;
            }

            // A feed without a title holds no address, so a new attempt is signalled without
            // showing a message.
            if (StringUtils.isEmpty(((FeedResponse) result).title)) {
                pingThread.signal();
                return;
            }

            // A failed response falls through to the shared tail after the branches.
            if (!result.isFailed()) {
                try {
                    pingServerAddress(ServerApi2.extractAddress(((FeedResponse) result).title));
                } catch (final Exception ex) {
                    Logger.exception(ex);

                    pingThread.signal();
                }
                return;
            }
        } else if (requestId == googleIntRequestId) {
            try {
                result = FeedResponse.fromObject(dataObject);
            } catch (final IllegalArgumentException iaex) {
                if (AppSettings.isDebug(context)) {
                    listener.get().onException(iaex);
                } else {
                    Logger.exception(iaex);
                }

                reportError(iaex.getMessage());
                pingThread.signal();

                return;
            }

            // Unlike the kind-1 feed, the address from the title is not pinged. It is combined
            // with the saved proxy preference into a URL and fetched through requestUrl without
            // decryption, and isFailed is not checked.
            if (StringUtils.isEmpty(((FeedResponse) result).title)) {
                pingThread.signal();
                return;
            }

            final String prxAddress = AppSettings.getPreference(this.context, AppSettings.proxyKey, "");
            requestUrl(
                    ServerUrls.buildUrl(ServerApi2.extractAddress(((FeedResponse) result).title), prxAddress),
                    false);
            return;
        } else if (requestId == directRequestId) {
            try {
                // directFlag, set by requestUrl, says whether the HttpRequest response is
                // encrypted.
                if (directFlag) {
                    result =
                            ResponseParser.fromObject(
                                    CryptoHelper.getInstance()
                                            .decrypt(
                                                    ((HttpRequest) dataObject).getResponse(),
                                                    AppSettings.cipherKey,
                                                    AppSettings.cipherIv));
                } else {
                    result = ResponseParser.fromObject(dataObject);
                }
            } catch (final IllegalArgumentException iaex) {
                if (AppSettings.isDebug(context)) {
                    listener.get().onException(iaex);
                } else {
                    Logger.exception(iaex);
                }

                reportError(iaex.getMessage());
                pingThread.signal();

                return;
            } catch (final Exception ex) {
                // Decryption failures and other exceptions are handled like a parse error: they
                // are reported and a new attempt is signalled.
                if (AppSettings.isDebug(context)) {
                    listener.get().onException(ex);
                } else {
                    Logger.exception(ex);
                }

                reportError(ex.getMessage());
                pingThread.signal();

                return;
            }

            if (!result.isFailed()) {
                try {
                    pingServerAddress(((ResponseParser) result).getServerAddress());
                } catch (final Exception ex) {
                    Logger.exception(ex);

                    pingThread.signal();
                }
                return;
            }
        } else if (requestId == intRequestId) {
            try {
                result = ResponseParser.fromObject(dataObject);
            } catch (final IllegalArgumentException iaex) {
                if (AppSettings.isDebug(context)) {
                    listener.get().onException(iaex);
                } else {
                    Logger.exception(iaex);
                }

                reportError(iaex.getMessage());
                pingThread.signal();

                return;
            }

            if (!result.isFailed()) {
                final String prxAddress = AppSettings.getPreference(this.context, AppSettings.proxyKey, "");
                requestUrl(ServerUrls.buildUrl(((ResponseParser) result).getServerAddress(), prxAddress), false);

                return;
            }
        } else {
            // Ids not issued by this attempt, including those zeroed by connect(), are ignored
            // without a signal.
            return;
        }

        // Shared tail for failed responses from the feed, direct and url-int branches: the
        // server's message is shown and a new attempt is signalled.
        showMessage(result.getMessageText());
        pingThread.signal();
    }

    /**
     * Reports every error to the listener, tracked or not, as a message cut to 50 characters. Only
     * errors for the five request-id fields signal a new attempt.
     */
    public void onRequestError(
            final long requestId, final String message, final Object responseObject) {
        if (AppSettings.isDebug(context)) {
            Logger.warn("ASS: " + message);
        }

        if (AppSettings.isDebug(context)) {
            listener.get().onStatus(message);
        } else {
            Logger.error(message);
        }
        listener.get().onMessage(StringUtils.truncate(message, 50));

        if (requestId == directRequestId
                || requestId == googleRequestId
                || requestId == pingRequestId
                || requestId == intRequestId
                || requestId == googleIntRequestId) {
            try {
                log("ConnectionInitializator.RequestResultError: " + requestId);

                // The pinged address was saved before the check, so a failed ping clears exactly
                // that saved address.
                if (requestId == pingRequestId) {
                    AppSettings.clearServerAddress(this.context, preferences);
                }
            } finally {
                // In a finally block, so the thread is signalled even if logging or clearing
                // throws.
                pingThread.signal();
            }
        }
    }

    /**
     * Interrupting the old thread ends it when it is waiting or pausing. The new thread is
     * signalled before it starts, so its first pass runs restart() at once.
     */
    public void start() {
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }

        pingThread = new PingThread("Инициализация подключения к серверу");
        pingThread.signal();
        pingThread.start();
    }

    /**
     * Ends the loop after the current attempt. stop() itself cancels no outstanding request.
     */
    public void stop() {
        finishAttempt();
    }

    /**
     * Called by the loop before each attempt: it resets the server list in AppSettings, restamps
     * startTime and then runs connect().
     */
    void restart() {
        AppSettings.resetServerList(context, preferences);

        startTime = System.currentTimeMillis();

        connect();
    }

    PingThread pingThread;
    // the last active server address has already been tried in this session
    boolean retryPending;

    /**
     * Turns each signal into one attempt. signal() records a pending wake-up in signaled, so a
     * signal sent while an attempt is running is not lost.
     */
    class PingThread extends Thread {
        Object lock = new Object();
        boolean signaled = false;

        public PingThread(final String threadName) {
            super(threadName);
        }

        public void signal() {
            synchronized (lock) {
                signaled = true;
                lock.notify();
            }
        }

        @Override
        public void run() {
            try {
                // The lock object is replaced when the thread starts. A signal sent before start
                // survives because signaled is a separate field.
                lock = new Object();

                // Per-run state: the loop runs until finishAttempt clears connecting, the HTTP
                // clients are recreated, and retryPending is reset so the saved address can be
                // tried again.
                connecting = true;
                connected = false;
                HttpClient.recreateClients();

                startTime = System.currentTimeMillis();

                retryPending = false;

                while (connecting) {
                    try {
                        boolean waited = false;
                        synchronized (lock) {
                            if (!signaled) {
                                lock.wait();
                                waited = true;
                            }

                            signaled = false;
                        }
                        // Each signalled attempt starts 3 s after the wake-up, paused outside the
                        // lock so that signal() does not wait for it. When a signal is already
                        // pending, both the wait and the pause are skipped.
                        if (waited) Thread.sleep(3000);
                    } catch (final InterruptedException ex) {
                        // start() replaced this thread: it ends here.
                        return;
                    } catch (final Exception ex) {
                        // Other errors are logged, and the loop goes on to its connecting check.
                        Logger.exception(ex);
                    }

                    if (connecting) {
                        restart();
                    }
                }
            } catch (final Exception ex) {
                Logger.exception(ex);
            }
        }
    }

    public interface ConnectionListener {
        void onError(String message);

        void onWarning(String message);

        void onStatus(String message);

        void onFinished();

        void onException(Exception ex);

        void onProgress(String message);

        void onMessage(String message);
    }
}
