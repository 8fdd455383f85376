/*
 * Screen for entering a promo code: applyPromo checks the code, sends it to the server and reports
 * the outcome through the host. On success it closes itself, marks the promo as no longer
 * available in the saved session and posts event 42, then shows either the server's message in a
 * dialog or a fixed success text. promoMode is only set by the constructors and read through
 * getPromoMode.
 */
package app.activeorder;

import app.api.response.MessageResponse;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import app.event.AppEvent;
import app.event.DialogEvent;
import app.event.ShowScreenEvent;
import lib.task.TaskRunner;

import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class PromoScreen extends BaseScreen {

    /**
     * Mode flag passed at construction; false when the two-argument constructor is used.
     */
    boolean promoMode;

    public PromoScreen(ScreenStack stack, BaseScreen parent) {
        this(stack, parent, false);
    }

    public PromoScreen(ScreenStack stack, BaseScreen parent, boolean mode) {
        super(stack, parent);
        promoMode = mode;
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    @Override
    public void onAction() {
        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(35));
    }

    public boolean getPromoMode() {
        return promoMode;
    }

    public void applyPromo(String promo) {
        // An empty code is rejected locally with a message and no request is sent. The request is
        // issued directly rather than through a background task, and both callbacks clear
        // progress.
        if (StringUtils.isEmpty(promo)) {
            host.showMessageRes(R.string.input_promo__empty_code);
            return;
        }
        host.showProgress("");
        ServerApi2.getInstance().sendPromoCode(
                IdGenerator.nextLongId(),
                AppSettings.defaultServerKey,
                promo,
                new RequestCallback() {
                    @Override
                    public void onSuccess(long id, Object val) {
                        host.resetProgress();
                        MessageResponse response = MessageResponse.fromObject(val);
                        if (response.isFailed()) {
                            host.showMessage(host.getContext().getString(R.string.input_promo__error__send_promo) + response.getMessageText());
                        } else {
                            host.removeAndShow(PromoScreen.this);
                            UserSession.getInstance().setPromoAvailable(false);
                            UserSession.getInstance().save();
                            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(42));
                            // A non-empty server message is shown in a dialog with the bonus icon
                            // when bonuses are enabled, otherwise the attention icon; an empty one
                            // gives the stock success text.
                            if (!StringUtils.isEmpty(response.msg)) {
                                MaximaClientServiceProxy.getInstance().submitPacket(new DialogEvent(response.msg,
                                        AppSettings.isBonusesEnabled() ? R.drawable.bonus : R.drawable.attention,
                                        "",
                                        R.string.references__recived_bonus__close_button
                                ));
                            } else {
                                host.showMessageRes(R.string.input_promo__success);
                            }
                        }
                    }

                    @Override
                    public void onFailure(long id, String message, Object val) {
                        host.resetProgress();
                        // Failures show the send-error prefix followed by the transport message.
                        host.showMessage(host.getContext().getString(R.string.input_promo__error__send_promo) + message);
                    }
                }
        );
    }
}
