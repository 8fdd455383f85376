/*
 * Runs a support-desk screen in two modes: composing a new message, stepping through Init, Theme
 * and Comment, or viewing the replies of one thread. Requests go through ServerApi2 with this
 * object as the RequestCallback, and onSuccess and onFailure tell them apart by comparing the
 * reply id with themesRequestId, repliesRequestId and sendRequestId. Loading themes moves Init to
 * Theme, selectTheme moves to Comment, and sendMessage posts the chosen theme and comment with a
 * region key, closing the screen on success. In reply mode, onAction and addReplies mark the known
 * reply ids read and ask for the thread again.
 */
package app.activeorder;

import android.preference.PreferenceManager;

import java.util.Vector;

import app.api.response.BaseResponse;
import app.api.response.ParamListResponse;
import app.event.AppEvent;
import app.event.ShowScreenEvent;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import app.util.StringUtils;
import common.log.Logger;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.alert.PendingAlert;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.app.servicedesk.ServiceDeskTheme;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class ServiceDeskMessagePage extends BaseScreen implements RequestCallback {
    Vector<ServiceDeskTheme> themes;
    long themesRequestId = 0;
    long repliesRequestId = 0;
    long sendRequestId = 0;
    /**
     * Stays -1 until selectTheme is called.
     */
    int themeId = -1;
    String comment = "";
    private SupportMessageStep state;
    /**
     * Null for a screen built with the new-message constructor; set only by the reply-view
     * constructor.
     */
    private Vector<PendingAlert> replies = null;
    private int threadId;

    public ServiceDeskMessagePage(ScreenStack host, BaseScreen parent) {
        super(host, parent);
        this.state = SupportMessageStep.NewMessage_Init;
    }

    /**
     * Keeps the caller's vector itself, so later addReplies calls add to that same vector.
     */
    public ServiceDeskMessagePage(ScreenStack host, BaseScreen parent, int threadId, Vector<PendingAlert> replies) {
        super(host, parent);
        this.state = SupportMessageStep.ViewReplies;
        this.replies = replies;
        this.threadId = threadId;
    }

    private void handleThemesResponse(Object object) {
        try {
            ParamListResponse result = ParamListResponse.parse(object);

            if (result.isFailed()) { // request the themes again
                // As after a failed request: the loading screen asks again 5 s later. Progress
                // stays shown until a non-failed response arrives.
                MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(56, Boolean.FALSE));
            } else {
                // Progress is reset only on success; the failed branch leaves it shown.
                host.resetProgress();
                themes = result.params;

                MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(56, Boolean.TRUE));
                this.state = SupportMessageStep.NewMessage_Theme;
                host.reloadScreen(this);
            }
        } catch (Exception e) {
            Logger.d(e);
        }
    }

    /**
     * Linear search by themeId that returns null when no loaded theme has that id; themes must
     * already be loaded.
     */
    public ServiceDeskTheme findSelectedTheme() {
        for (ServiceDeskTheme theme : themes) {
            if (theme.id == themeId) {
                return theme;
            }
        }

        return null;
    }

    public void requestThemes() {
        themesRequestId = IdGenerator.nextLongId();
        ServerApi2.getInstance().requestServiceDeskThemes(themesRequestId, AppSettings.defaultServerKey, getRegionKey(), this);
    }

    public void sendMessage(int theme, String comment) {

        // The order key is added only when an active order screen exists on the stack; otherwise
        // null is sent.
        ActiveOrderScreen orderScreen = (ActiveOrderScreen) host.findScreen(ActiveOrderScreen.class);

        OrderKey key = orderScreen != null ? orderScreen.getOrder().getKey() : null;

        host.showProgress("");
        sendRequestId = IdGenerator.nextLongId();
        ServerApi2.getInstance().sendServiceDeskMessage(sendRequestId, AppSettings.defaultServerKey, theme, comment, key, getRegionKey(), this);
    }


    public void requestRepliesUpdate() {
        // Nothing is sent when no reply has a positive id. repliesRequestId is renewed even when
        // the network is disabled, so an earlier reply to the mark-read request no longer matches.
        String ids = buildReplyIds();

        if (!StringUtils.isEmpty(ids)) {
            repliesRequestId = IdGenerator.nextLongId();

            if (AppSettings.isNetworkEnabled()) {
                ServerApi2.getInstance().markServiceDeskRepliesRead(repliesRequestId, AppSettings.defaultServerKey, ids, this);
            }
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void selectTheme(int theme) {
        this.themeId = theme;
        this.state = SupportMessageStep.NewMessage_Comment;
        host.reloadScreen(this);
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    @Override
    public void onSuccess(long requestId, Object result) {
        // Ids start at 0 and are replaced by each new request, so only the latest request of each
        // kind is handled.
        if (requestId == themesRequestId) {
            handleThemesResponse(result);
        } else if (requestId == repliesRequestId) {

            if (AppSettings.isNetworkEnabled()) {
                // After the replies are marked read, the thread is fetched again with request id 0
                // and no callback.
                ServerApi2.getInstance().requestServiceDeskThread(0, threadId, AppSettings.defaultServerKey, null);
            }
        } else if (requestId == sendRequestId) {
            BaseResponse resp = BaseResponse.fromResponse(result);
            host.resetProgress();
            if (resp.isFailed()) {
                // On a failed response the screen stays open and the server's error text is placed
                // into the message.
                host.showMessage(String.format(host.getContext().getString(R.string.service_desk__send_message_error), resp.getErrorMessage()));
            } else {
                host.showMessageRes(R.string.service_desk__send_message_success);
                host.removeAndShow(this);
            }
        }
    }

    @Override
    public void onFailure(long requestId, String message, Object result) {
        if (requestId == themesRequestId) {
            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(56, Boolean.FALSE));
        } else if (requestId == repliesRequestId) {
            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(57));
        } else if (requestId == sendRequestId) {
            host.resetProgress();
            host.showMessage(String.format(host.getContext().getString(R.string.service_desk__send_message_error), message));
        }
    }

    @Override
    public void onAction() {
        if (this.state == SupportMessageStep.NewMessage_Init) {
            // In Theme and Comment onAction does nothing; any other state is reply mode and
            // refreshes the read marks.
            requestThemes();
        } else if (this.state == SupportMessageStep.NewMessage_Theme || this.state == SupportMessageStep.NewMessage_Comment) {

        } else {
            requestRepliesUpdate();
        }
    }

    @Override
    public boolean onBack() {
        // Always consumes back: Comment steps back to Theme, and every other state closes the
        // screen.
        switch (state) {
            case NewMessage_Comment:
                state = SupportMessageStep.NewMessage_Theme;
                host.reloadScreen(this);
                return true;
            default:
                host.removeAndShow(this);
                return true;
        }
    }


    @Override
    public void reload() {
        switch (this.state) {
            case NewMessage_Comment:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(44));
                break;
            case NewMessage_Init:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(45));
                break;
            case NewMessage_Theme:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(43));
                break;
            // Covers ViewReplies.
            default:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(33));
                break;
        }
    }

    public void addReplies(int threadId, Vector<PendingAlert> replies) {
        this.threadId = threadId;
        Vector<PendingAlert> items = new Vector<>();
        items.addAll(replies);

        // drop replies that are already known
        for (int i = items.size() - 1; i >= 0; i--) {
            PendingAlert reply = items.elementAt(i);

            for (int j = 0; j < this.replies.size(); j++) {
                if (reply.id == this.replies.elementAt(j).id && reply.id != 0) {
                    items.removeElementAt(i);
                    break;
                }
            }
        }

        if (items.size() > 0) {
            // New replies go in front in their incoming order, so the example above yields [7, 0,
            // 5, 3].
            this.replies.addAll(0, items);
        }

        // Event 35 is submitted even when nothing new was added.
        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(35));

        if (AppSettings.isNetworkEnabled()) {
            ServerApi2.getInstance().requestServiceDeskThread(0, threadId, AppSettings.defaultServerKey, null);
            requestRepliesUpdate();
        }
    }

    public Vector<ServiceDeskTheme> getThemes() {
        return themes;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Chooses the region key in this order: in altMode the origin and destination of the active
     * order, with the third part set to 0; then billing info, found for the last stored
     * coordinates in altMode or read from settings otherwise; then the key stored in default
     * shared preferences.
     */
    OrderKey getRegionKey() {
        OrderKey defaultKey = OrderKey.EMPTY;
        OrderKey key = null;

        BillingInfo info = null;

        if (AppSettings.altMode) {
            ActiveOrderScreen orderScreen = (ActiveOrderScreen) host.findScreen(ActiveOrderScreen.class);

            if (orderScreen != null) {
                OrderKey fromState = orderScreen.getOrder().getKey();
                key = new OrderKey(fromState.originId, fromState.destinationId, 0);
            }

            info = BillingRepository.getInstance().findByPoint(new LatLon(AppSettings.lastLatitude, AppSettings.lastLongitude));
        } else {
            info = AppSettings.getBillingInfo();
        }

        if (key == null) {
            if (info != null) {
                key = new OrderKey(info.originId, info.destinationId, 0);
            } else {
                key = BillingRepository.getInstance().loadOrderKey(PreferenceManager.getDefaultSharedPreferences(host.getContext()));
            }
        }

        return key;
    }

    public int getThemeId() {
        return themeId;
    }

    public Vector<PendingAlert> getReplies() {
        return replies;
    }

    /**
     * Example: reply ids [12, 0, 7] give "12,7"; with no positive id the result is an empty
     * string.
     */
    public String buildReplyIds() {
        StringBuilder sb = new StringBuilder();
        boolean hasItems = false;

        for (int i = 0; i < replies.size(); i++) {
            int id = replies.elementAt(i).id;

            if (id > 0) {
                if (hasItems) {
                    sb.append(",");
                }

                sb.append(id);
                hasItems = true;
            }
        }

        return sb.toString();
    }
}
