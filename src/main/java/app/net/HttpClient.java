/*
 * Runs HTTP calls through two shared OkHttp clients and a single background worker thread. Callers
 * build the clients with recreateClients, then either call get, post or execute synchronously, or
 * hand an HttpRequest to enqueue. The worker takes queued requests in FIFO order, executes them,
 * stores the body on the request and reports to its RequestCallback. requestQueue, activeIds and
 * callbackQueue are shared between callers and the worker and are touched under queueLock, while
 * queueWait only wakes the idle worker. A request whose id has left activeIds by the time it
 * finishes gets no callback, which is how cancelRequest silences one in flight.
 */
package app.net;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import app.util.ErrorReporter;
import common.log.LogListener;
import common.log.Logger;

public class HttpClient {

    /**
     * Timeouts in milliseconds; they are read only when recreateClients builds the clients, so a
     * change takes effect on the next call to it.
     */
    public static int connectTimeout = 30000;
    public static int readTimeout = 60000;
    public static int writeTimeout = 60000;

    /**
     * Client with the full timeouts; null until recreateClients runs and again after stop.
     */
    public static OkHttpClient client;

    /**
     * Media type for every POST body that post builds.
     */
    public static final MediaType textMediaType;

    static {
        MediaType.parse("application/json; charset=utf-8");
        textMediaType = MediaType.parse("application/text; charset=utf-8");
        MediaType.parse("application/x-www-form-urlencoded");
    }

    /**
     * Same settings as client divided by ten, e.g. 30000 ms connect becomes 3000 ms and 60000 ms
     * read and write become 6000 ms; chosen when a request has shortTimeout set.
     */
    static OkHttpClient shortTimeoutClient;
    /**
     * Held weakly so registering a listener does not keep it alive; log drops messages once it has
     * been collected.
     */
    static WeakReference<LogListener> logger;
    static Object logLock = new Object();
    static final Object queueLock = new Object();
    static final Object queueWait = new Object();
    /**
     * Requests waiting for the worker, taken from index 0 so they run in the order they were
     * enqueued.
     */
    static Vector<HttpRequest> requestQueue = new Vector<HttpRequest>();
    /**
     * Ids of requests that are queued or running and still want a callback; the worker removes an
     * id when its request finishes and calls back only if the id was still present.
     */
    static Vector<Long> activeIds = new Vector<Long>();
    static Thread worker;
    static boolean stopped = false;
    /**
     * Finished results held back more than 500 ms before their callbacks run, used for callbacks
     * whose deliverDirectly returns false.
     */
    static Vector<PendingCallback> callbackQueue = new Vector<PendingCallback>();

    final static void log(String message) {
        synchronized (logLock) {
            if (logger != null && logger.get() != null) {
                logger.get().onLog("HttpUtils. " + message);
            }
        }
    }

    /**
     * Stamps the failure with the current time so the worker holds it at least 500 ms before
     * calling onError.
     */
    private static void queueError(HttpRequest request, String error) {
        synchronized (queueLock) {
            callbackQueue.add(new PendingCallback(System.currentTimeMillis(), error, request));
        }
    }

    private static void queueSuccess(HttpRequest request) {
        PendingCallback cb = new PendingCallback(System.currentTimeMillis(), request);
        synchronized (queueLock) {
            callbackQueue.add(cb);
        }
    }

    /**
     * Looks for the id first among waiting requests, then among held-back callbacks, removing at
     * most one entry and stopping at the first hit. Only when neither holds it is the id dropped
     * from activeIds, so a request already running finishes but its callback is skipped. Unknown
     * ids change nothing.
     */
    public static void cancelRequest(long reqId) {
        synchronized (queueLock) {
            for (int i = requestQueue.size() - 1; i >= 0; i--) {
                if (requestQueue.get(i).id == reqId) {
                    requestQueue.removeElementAt(i);
                    return;
                }
            }
            for (int i = callbackQueue.size() - 1; i >= 0; i--) {
                if (callbackQueue.get(i).request.getId() == reqId) {
                    callbackQueue.removeElementAt(i);
                    return;
                }
            }
            if (activeIds.contains(reqId)) {
                int index = activeIds.indexOf(reqId);
                activeIds.removeElementAt(index);
            }

        }
    }

    /**
     * Starts the worker if it is missing or stopped, appends the request and registers its id,
     * then wakes the worker from its 500 ms wait so the request is picked up at once. A null
     * request still starts the worker but is not queued.
     */
    public static void enqueue(HttpRequest request) {
        synchronized (queueLock) {
            ensureWorker();
            synchronized (queueLock) {
                if (request == null) {
                    return;
                }
                requestQueue.add(request);
                activeIds.add(request.getId());
            }
            synchronized (queueWait) {
                queueWait.notify();
            }
        }
    }

    /**
     * Runs one request synchronously on the calling thread: type 1 posts postData, any other type
     * does a GET, and shortTimeout picks the client; the body comes back as a string.
     */
    public static String execute(HttpRequest request) throws IOException {
        Logger.debug("HTTP CONTENT:" + request.url);
        if (request.type == 1) {
            return post(request.shortTimeout, request.url, request.postData);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(request.url);
            Request httpRequest = builder.build();
            return ((request.shortTimeout ? shortTimeoutClient : client).newCall(httpRequest).execute())
                    .body().string();
        }
    }

    /**
     * Called under queueLock; creates a new worker when there is none or stop has flagged the
     * current one.
     */
    private static void ensureWorker() {
        log("initOrUpdate if need");
        //if already started, no need to initOrUpdate
        if (worker == null || stopped) {
            stopped = false;
            worker = new Thread() {
                @Override
                public void run() {
                    log("started");
                    // basic loop; a worker that stop or recreateClients replaced leaves it
                    while (!stopped && worker == this) {
                        try {
                            Vector<PendingCallback> ready = new Vector<PendingCallback>();
                            long now = System.currentTimeMillis();
                            synchronized (queueLock) {
                                if (callbackQueue.size() > 0) {
                                    // get items from vector queue that are ready for processing
                                    for (int i = callbackQueue.size() - 1; i >= 0; i--) {
                                        PendingCallback pc = callbackQueue.get(i);
                                        // A callback becomes due once more than 500 ms have passed
                                        // since it was queued. Scanning from the end means due
                                        // callbacks reach ready newest first: entries queued at 0
                                        // ms and 100 ms are both due at 700 ms, and the later one
                                        // is delivered first.
                                        if (now - pc.timestamp > 500) {
                                            ready.add(pc);
                                            callbackQueue.removeElementAt(i);
                                        }
                                    }
                                }
                            }
                            // Deferred callbacks run here on the worker thread, outside queueLock,
                            // each wrapped so that one throwing callback does not stop the rest. A
                            // success entry is only ever queued for a non-null callback.
                            for (int i = 0; i < ready.size(); i++) {
                                try {
                                    PendingCallback pc = ready.get(i);
                                    if (pc.failed && pc.request.callback != null) {
                                        pc.request.callback.onError(pc.request, pc.message);
                                    } else if (!pc.failed) {
                                        pc.request.callback.onSuccess(pc.request);
                                    }
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }

                            HttpRequest r = null;
                            synchronized (queueLock) {
                                if (requestQueue.size() > 0) {
                                    r = requestQueue.get(0);
                                    requestQueue.remove(0);
                                }
                            }
                            // Nothing to run, so sleep up to 500 ms or until enqueue or clearQueue
                            // notifies, then loop again so that due callbacks are still delivered
                            // while idle.
                            if (r == null) {
                                try {
                                    synchronized (queueWait) {
                                        queueWait.wait(500);
                                    }
                                } catch (InterruptedException ignored) {
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.error(e);
                                }
                                continue;
                            }
                            try {
                                log("Exec request: " + r.url);
                                // storeResponse runs before the id is checked, so even a cancelled
                                // request keeps its body.
                                r.storeResponse(execute(r));
                                log("success");
                            } catch (Exception ex) {
                                Logger.error(ex);
                                log("error: " + ex.getClass().getName() + "/" + ex.getMessage());
                                String msg = "";
                                // Turns the exception into the text handed to onError. Timeouts,
                                // EOF and refused connections get fixed texts; post also throws
                                // EOF when stop has cleared its client. Anything else passes on
                                // the exception's own message, which may be null.
                                if (ex instanceof SocketTimeoutException) {
                                    msg = "SocketTimeout";
                                } else if (ex instanceof EOFException) {
                                    msg = "Сервис недоступен";
                                } else if (ex instanceof ConnectException) {
                                    msg = "Ошибка передачи данных. Проверьте подключение к сети.";
                                } else {
                                    msg = ex.getMessage();
                                }

                                // Dropping the id and choosing deferral happen in one locked step.
                                // Either cancelRequest removes the id first and the error is never
                                // reported, or it runs afterwards and can still remove the queued
                                // callback.
                                boolean isActive = false;
                                synchronized (queueLock) {
                                    isActive = activeIds.contains(r.getId());
                                    int idx = activeIds.indexOf(r.getId());
                                    if (idx >= 0) {
                                        activeIds.removeElementAt(idx);
                                    }
                                    if (r.callback != null && isActive && !r.callback.deliverDirectly()) {
                                        queueError(r, msg);
                                        // Skips the direct call below; this callback will come
                                        // from callbackQueue instead.
                                        continue;
                                    }
                                }
                                // Callbacks that ask for direct delivery get onError immediately
                                // on the worker thread.
                                if (r.callback != null && isActive) {
                                    r.callback.onError(r, msg);
                                }
                                continue;
                            }
                            // The success path mirrors the error path: remove the id, then either
                            // queue the success for later or call onSuccess now.
                            boolean isActive = false;
                            synchronized (queueLock) {
                                isActive = activeIds.contains(r.getId());
                                if (isActive) {
                                    activeIds.removeElementAt(activeIds.indexOf(r.getId()));
                                }
                                if (r.callback != null && isActive && !r.callback.deliverDirectly()) {
                                    queueSuccess(r);
                                    continue;
                                }
                            }
                            if (r.callback != null && isActive) {
                                r.callback.onSuccess(r);
                            }
                        } catch (Exception e) {
                            // Any exception in a pass, including one thrown by a direct callback,
                            // is logged and the loop goes on.
                            Logger.error(e);
                        }
                    }
                }
            };
            worker.setName("Отправка запросов на сервер");
            worker.start();
        }
    }

    /**
     * Discards every waiting request but leaves activeIds and held-back callbacks untouched; it
     * also makes sure a worker is running and wakes it.
     */
    public static void clearQueue() {
        Logger.info("Call reset requests queue");
        synchronized (queueLock) {
            ensureWorker();
            synchronized (queueLock) {
                requestQueue.clear();
            }
            synchronized (queueWait) {
                queueWait.notify();
            }
        }
    }

    /**
     * Builds fresh clients from the current timeout fields and clears worker and stopped. The
     * running worker then sees worker != this and exits after its current pass, and the next
     * enqueue or clearQueue starts a new one. This must run before any request is sent.
     */
    public static void recreateClients() {
        log("restart");
        synchronized (queueLock) {
            stopped = false;
            worker = null;
            client = new OkHttpClient();
            client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            shortTimeoutClient = new OkHttpClient();
            shortTimeoutClient.setConnectTimeout(connectTimeout / 10, TimeUnit.MILLISECONDS);
            shortTimeoutClient.setReadTimeout(readTimeout / 10, TimeUnit.MILLISECONDS);
            shortTimeoutClient.setWriteTimeout(writeTimeout / 10, TimeUnit.MILLISECONDS);
        }
    }

    public static String get(String url) throws IOException {
        return getUsingClient(false, url);
    }

    public static String getUsingClient(boolean shortTimeout, String url) throws IOException {
        Logger.debug("HTTP GET:" + url);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request httpRequest = builder.build();
        // Throws NullPointerException if the chosen client is null, that is, before
        // recreateClients or after stop.
        return ((shortTimeout ? shortTimeoutClient : client).newCall(httpRequest).execute()).body().string();
    }

    public static String post(boolean shortTimeout, String url, String content) throws IOException {
        Logger.debug("HTTP POST:" + url);
        // create request body
        RequestBody formBody = RequestBody.create(textMediaType, content);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(formBody);
        Request httpRequest = builder.build();

        // send request to given url
        OkHttpClient currentClient = shortTimeout ? shortTimeoutClient : client;
        // A missing client is reported as EOFException, which the worker maps to its fixed EOF
        // message.
        if (currentClient == null) {
            throw new EOFException();
        }
        return (currentClient.newCall(httpRequest).execute())
                .body().string();
    }

    public static void setLogger(LogListener listener) {
        synchronized (logLock) {
            logger = new WeakReference<LogListener>(listener);
        }
    }

    /**
     * Flags the worker to stop, cancels and drops both clients, and interrupts the worker to cut
     * short its wait. Later requests fail until recreateClients runs, and a later enqueue starts a
     * new worker because stopped is true.
     */
    public static void stop() {
        try {
            log("stop");
            synchronized (queueLock) {
                stopped = true;
                if (client != null) {
                    client.cancel(null);
                    client = null;
                }
                if (shortTimeoutClient != null) {
                    shortTimeoutClient.cancel(null);
                    shortTimeoutClient = null;
                }

                if (worker != null) {
                    worker.interrupt();
                }
            }
        } catch (Exception e) {
            ErrorReporter.report("Ошибка при остановке \"Отправка запросов на сервер\"", e);
        } finally {
            // Cleared in finally so the worker is forgotten even if shutdown threw; the next
            // ensureWorker then creates one.
            worker = null;
        }
    }
}
