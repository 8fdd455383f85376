/*
 * Runs the card screen's actions on background tasks and reports results through the host and
 * through events posted to the service proxy. Cards come from two sources: the SDK extension, read
 * by loadCards and changed by deleteCard, and the server, read by fetchCardList and changed by
 * deleteServerCard, addCard and selectCard. The state field and addCardUrl are shared by addCard's
 * callback, onBack and reload: a web add sets both, reload then follows that mode, and back
 * returns state to Unknown. Deletions end by reloading the list from the same source, except when
 * the SDK reports a failed removal.
 */
package app.activeorder;

import app.api.response.CardListResponse;
import app.api.response.PaymentMethodResponse;
import app.main.common.task.TaskRunnable;
import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.net.IdGenerator;
import app.payment.card.CardItem;
import common.CryptoHelper;
import common.log.Logger;
import lib.task.TaskRunner;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import app.event.AppEvent;
import app.event.CardItemsEvent;
import app.event.CardsLoadedEvent;
import app.event.ShowScreenEvent;

import java.util.HashMap;
import java.util.Vector;

import app.api.response.ServerResponse;

import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.utils.TinkoffSdkExtensionNew;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * Screen for the user's bank cards: list, delete, add through a web page, link, and choose one to pay with.
 * Progress shown by one step is cleared in the callback or task that ends it.
 */
public class CardManageScreen extends BaseScreen {

    /**
     * Add-card mode. Only onWebCardAdded sets AddCard_Web and only onBack returns it to Unknown;
     * onBack and reload choose their behaviour from it.
     */
    CardAddMode state = CardAddMode.Unknown;

    /**
     * Holds the URL from the add-card response. Set only in onWebCardAdded.
     */
    String addCardUrl;

    /**
     * Uses the light screen mode; the base constructor runs first with the stack and parent.
     */
    public CardManageScreen(ScreenStack stack, BaseScreen parent) {
        super(stack, parent);
        screenMode = ScreenState.Light;
    }

    @Override
    public int getMenuType() {
        return 2;
    }

    /**
     * Does nothing on action for this screen.
     */
    @Override
    public void onAction() {
    }

    /**
     * While a web add is in progress, back only leaves that mode and reports the press as handled,
     * so the screen stays open. For example, after addCard succeeds with method web, the first
     * back resets state to Unknown and the second goes to the base handling.
     */
    @Override
    public boolean onBack() {
        switch (state) {
            case AddCard_Web:
                state = CardAddMode.Unknown;
                return true;
            default:
                return super.onBack();
        }
    }

    /**
     * Asks the service proxy to show screen code 3701 while in the web add mode and code 37
     * otherwise, so the screen shown after a reload follows the current mode.
     */
    @Override
    public void reload() {
        switch (state) {
            case AddCard_Web:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(3701));
                break;
            default:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(37));
                break;
        }
    }

    /**
     * Returns null until a web add response has arrived; the value is kept after back resets
     * state.
     */
    public String getAddCardUrl() {
        return addCardUrl;
    }

    /**
     * Deletes a card through the SDK extension for the session's uid. Progress is shown here and
     * cleared either on a false result, together with the remove-error message, or by loadCards'
     * finally block after a successful delete.
     */
    public void deleteCard(final String id) {
        host.showProgress("");
        TaskRunner.getInstance().execute(new TaskRunnable() {
            @Override
            protected void run() {
                try {
                    if (!TinkoffSdkExtensionNew.Companion.deleteCard(id, UserSession.getInstance().getUid())) {
                        host.resetProgress();
                        host.showMessageRes(R.string.bank_cards__remove_error);
                    } else {
                        loadCards();
                    }
                } catch (Exception e) {
                    // On an exception the error is only logged, not shown, and the list is
                    // reloaded anyway so it reflects what the SDK now holds.
                    Logger.logError(e);
                    host.resetProgress();
                    loadCards();
                }
            }
        }, true, true);
    }

    /**
     * Reads the cards for the session's uid through the SDK extension and posts them in a
     * CardsLoadedEvent. It shows no progress of its own but clears any in its finally block, which
     * runs on every path, including the early return below.
     */
    public void loadCards() {
        TaskRunner.getInstance().execute(new TaskRunnable() {
            @Override
            protected void run() {
                try {
                    Card[] cards = TinkoffSdkExtensionNew.Companion.getCards(UserSession.getInstance().getUid());
                    MaximaClientServiceProxy.getInstance().submitPacket(new CardsLoadedEvent(cards));
                } catch (Exception e) {
                    Logger.logError(e);
                    String message = e.getMessage();
                    // An error whose message contains the fixed customer-not-found text ends
                    // silently: nothing is shown and no event is posted, though progress is still
                    // cleared by the finally block.
                    if (message != null && message.contains("Покупатель не найден.")) return;
                    host.showMessage(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix) + e.getMessage());
                } finally {
                    host.resetProgress();
                }
            }
        }, true, true);
    }

    /**
     * Loads the server-side card list and posts it as a CardItemsEvent. With server cards
     * disabled, it posts an empty array at once and clears progress, so listeners still get a
     * list; otherwise the request runs on a background task and the callback reports the result.
     */
    public void fetchCardList() {
        if (!AppSettings.serverCardsEnabled) {
            MaximaClientServiceProxy.getInstance().submitPacket(new CardItemsEvent(new CardItem[0]));
            host.resetProgress();
        }
        else {
            TaskRunner.getInstance().execute(new TaskRunnable() {
                @Override
                protected void run() {
                    ServerApi2.getInstance().requestCardList(
                            IdGenerator.nextLongId(),
                            AppSettings.defaultServerKey,
                            UserSession.getInstance().getUid(),
                            new RequestCallback() {
                                @Override
                                public void onSuccess(long id, Object val) {
                                    try {
                                        // The inner finally clears progress before the outer catch
                                        // shows a parse or event error, so a bad response never
                                        // leaves the indicator on.
                                        try {
                                            CardListResponse response = CardListResponse.fromObject(val);
                                            if (response.isFailed()) {
                                                host.showMessage(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix) + response.getMessageText());
                                            } else {
                                                Vector<CardItem> result = response.getCards();
                                                // A successful response without a card list posts no
                                                // event.
                                                if (result != null) {
                                                    // Copies the vector into an array of the same size,
                                                    // e.g. three cards give a three-element array in the
                                                    // same order.
                                                    CardItem[] items = new CardItem[result.size()];
                                                    result.copyInto(items);
                                                    MaximaClientServiceProxy.getInstance().submitPacket(new CardItemsEvent(items));
                                                }
                                            }
                                        } finally {
                                            host.resetProgress();
                                        }
                                    } catch (Exception e) {
                                        Logger.logError(e);
                                        host.showMessage(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix) + e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(long id, String message, Object val) {
                                    // A transport failure shows the raw message with no prefix,
                                    // unlike the failed-response path above.
                                    host.resetProgress();
                                    host.showMessage(message);
                                }
                            }
                    );
                }
            }, true, true);
        }
    }

    /**
     * Asks the server how a card should be added for the session's uid. Both callbacks clear
     * progress first; only the web method is handled, and any other method ends in an error that
     * names it.
     */
    public void addCard() {
        host.showProgress("");
        TaskRunner.getInstance().execute(new TaskRunnable() {
            @Override
            protected void run() {
                ServerApi2.getInstance().requestAddCardMethod(
                        IdGenerator.nextLongId(),
                        AppSettings.defaultServerKey,
                        UserSession.getInstance().getUid(),
                        new RequestCallback() {
                            @Override
                            public void onSuccess(long id, Object val) {
                                host.resetProgress();
                                PaymentMethodResponse response = PaymentMethodResponse.fromObject(val);
                                if (response.isFailed()) {
                                    host.showError(response.getMessageText());
                                } else {
                                    // The method is lower-cased before matching, so "WEB" or "Web"
                                    // both reach the web branch, while the error text below keeps
                                    // the original spelling.
                                    String method = response.getMethod().toLowerCase();
                                    switch (method) {
                                        case "web":
                                            onWebCardAdded(response.getUrl(), response.getWebMethod());
                                            break;
                                        default:
                                            host.showError("Добавление карты не поддерживается: " + response.getMethod());
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(long id, String message, Object val) {
                                host.resetProgress();
                                host.showMessage(message);
                            }
                        }
                );
            }
        }, true, true);
    }

    /**
     * Removes a card of the server's list by its id.
     */
    public void deleteServerCard(final String cardId) {
        // Progress shown here is cleared by whichever callback runs.
        host.showProgress("");
        TaskRunner.getInstance().execute(new TaskRunnable() {
            @Override
            protected void run() {
                ServerApi2.getInstance().deleteCard(
                        IdGenerator.nextLongId(),
                        AppSettings.defaultServerKey,
                        UserSession.getInstance().getUid(),
                        cardId,
                        new RequestCallback() {
                            @Override
                            public void onSuccess(long id, Object val) {
                                // Progress is cleared before the refetch, and fetchCardList shows
                                // none of its own, so the refetch runs without an indicator.
                                host.resetProgress();
                                ServerResponse response = ServerResponse.fromConnection(val);
                                if (response.isFailed()) {
                                    host.showError(response.getMessageText());
                                }
                                // The list is fetched even when the removal failed, so it
                                // always reflects the server after an attempt.
                                fetchCardList();
                            }

                            @Override
                            public void onFailure(long id, String message, Object val) {
                                // A transport failure only shows the message; no refetch happens,
                                // unlike the success path.
                                host.resetProgress();
                                host.showMessage(message);
                            }
                        }
                );
            }
        }, true, true);
    }

    /**
     * Sets state and addCardUrl before refreshTop, so the refreshed view and any later reload or
     * getAddCardUrl call see the web mode and its URL.
     */
    private void onWebCardAdded(String url, String method) {
        state = CardAddMode.AddCard_Web;
        addCardUrl = url;
        host.refreshTop();
    }

    /**
     * Sends the card's request body to the server, encrypted with the configured key and IV, under
     * the PAYMENT_PARAMS key. An encryption error ends the task before any request, after clearing
     * progress and showing the error message.
     */
    public void selectCard(final CardItem card) {
        host.showProgress("");
        TaskRunner.getInstance().execute(new TaskRunnable() {
            @Override
            protected void run() {
                HashMap<String, String> params = new HashMap<>();
                try {
                    String encrypted = CryptoHelper.getInstance().encrypt(card.getRequestBody(), AppSettings.cryptoKey, AppSettings.cryptoIv);
                    params.put("PAYMENT_PARAMS", encrypted);
                } catch (Exception e) {
                    Logger.logError(e);
                    host.resetProgress();
                    host.showMessage(e.getMessage());
                    return;
                }
                ServerApi2.getInstance().sendPaymentParams(
                        IdGenerator.nextLongId(),
                        AppSettings.defaultServerKey,
                        params,
                        new RequestCallback() {
                            @Override
                            public void onSuccess(long id, Object val) {
                                host.resetProgress();
                                // Only after the server accepts the params is the card id stored
                                // and the session saved; events 26 and 79 are then posted in that
                                // order, the second carrying the card.
                                UserSession.getInstance().setCardId(card.getCardId());
                                UserSession.getInstance().save();
                                MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(26));
                                MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(79, card));
                            }

                            @Override
                            public void onFailure(long id, String message, Object val) {
                                host.resetProgress();
                                host.showMessage(message);
                            }
                        }
                );
            }
        }, true, true);
    }
}
