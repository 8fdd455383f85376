/*
 * A screen that follows one taxi order from creation to completion. It reacts to events from the
 * event bus in handleMessage and keeps the order field up to date. getPhase then picks the screen
 * id and the sub-screen event that reload posts. Cancellation, rating, card payment, driver
 * selection during an auction, fare changes and driver photo downloads all start from public
 * methods here. Their server replies come back either through callbacks or as coded events matched
 * by request id (editRequestId, cancelRequestId, requestTypes). Payment runs in this order:
 * startPayment, requestPayment, payByCard, checkPaymentResult, sendPaymentResult, submitRating.
 * Failed reports loop back through a 5-second retry.
 */
package app.activeorder;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import core.client.app.config.CacheManager;
import app.api.response.CancelReasonsResponse;
import app.api.response.PaymentResultResponse;
import app.event.AppEvent;
import app.event.CancelOrderEvent;
import app.event.CardPaymentEvent;
import app.event.MoveMapEvent;
import app.event.DriverArrivedEvent;
import app.event.DriverEvent;
import app.event.EventBus;
import app.event.MapObjectsEvent;
import app.event.ReplyEvent;
import app.event.OrderDriversEvent;
import app.event.ShowScreenEvent;
import app.event.OrderUpdateEvent;
import app.event.PageRefreshEvent;
import app.event.PaymentFinishedEvent;
import app.event.PaymentResult;
import app.event.PhotoLoadedEvent;
import app.util.DoubleUtils;
import app.net.IdGenerator;
import app.api.response.ServerResponse;
import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import core.client.util.CardBindingException;
import lib.client.common.DriverPhotoKey;
import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import core.client.util.notify.NotificationHelper;
import lib.task.DelayedTask;
import lib.task.TaskRunner;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.AuctionStateHelper;
import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.app.MapObject;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.CustomCancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.OrderUpdate;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.app.rating.OtherRating;
import ru.calbeto.maximaclient.app.rating.Rating;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse;
import ru.tinkoff.acquiring.sdk.utils.Money;
import ru.tinkoff.utils.TinkoffSdkExtensionNew;

/**
 * The base class handleMessage receives every event after this class's switch. The exceptions are
 * cases that return early: the edit reply, finished or removed or cancelled orders in case 16, a
 * finished order in case 13, and a listed key in case 12.
 */
public class ActiveOrderScreen extends BaseScreen {

    /**
     * Holds the order key with its third component set to 0, as built by requestCancel. A later
     * cancel for a key that matches by sameAs can reuse the reasons fetched before.
     */
    OrderKey lastOrderKey;
    /**
     * While true, getPhase returns CancelInProgress before it checks anything else. requestCancel
     * and onCancelResponse set it, and onBack clears it.
     */
    boolean cancelInProgress = false;
    /**
     * Decoded driver photos keyed by marker type. Case 16 fills it from files already on disk, and
     * case 22 fills it from finished downloads. A later update then takes its icon from here
     * without decoding again.
     */
    private HashMap<Integer, Bitmap> driverPhotos = new HashMap<>();

    /**
     *  Список водителей, полученных с сервера
     */
    private Vector<MapMarker> drivers;
    /**
     *  Водитель, которого выбрал клиент
     */
    private MapMarker chosenDriver;
    /**
     *  Состояние аукциона
     */
    private String auctionState = "none";

    /**
     *  Список причин отмены заказа
     */
    Vector<CancelReason> orderItems;
    /**
     *  Признак того, что список причин отмены уже получен
     */
    private boolean cancelReasonAdded;
    /**
     * Set together with operationCode by requestTip. onBack clears both and consumes that back
     * press.
     */
    public boolean operationPending;
    /**
     * The code that confirmOperation sends to the server. onBack sets it to 0 when it cancels the
     * pending operation.
     */
    public int operationCode;
    /**
     * Once skipRating sets this, maybeShowRating stops reloading the screen for the completed
     * order. Nothing in this class sets it back to false.
     */
    boolean ratingSkipped = false;
    /**
     * While true, case 16 ignores incoming driver lists, so the list cannot change under a
     * selection in progress. setPaymentInProgress(false) also drops chosenDriver.
     */
    boolean paymentInProgress;


    /**
     * Ids of the rating reasons the user ticked. addRating keeps each id once, and
     * getSelectedRatings turns the ids back into Rating objects.
     */
    Vector<Integer> selectedRatings = new Vector<>();
    /**
     * Stays null until loadRatingOptions runs. getSelectedRatings iterates it, so it must be
     * loaded before submitRating sends any rating other than 5.
     */
    Vector<Rating> ratingOptions = null;
    /**
     * Retry budget shared by every attempt of one payment, and startPayment resets it to 0. The
     * check retryCount++ < 3 passes for 0, 1 and 2, which gives at most three retries and four
     * attempts in all.
     */
    int retryCount = 0;
    /**
     * Ids of the outstanding edit and cancel requests. Case 10 in handleMessage uses them to
     * match responses to requests.
     */
    long editRequestId = 0L, cancelRequestId = 0L;
    /**
     * The server key captured by startPayment. checkPaymentResult falls back on it when
     * BillingRepository has no key. A failed status request empties it, so the following retries
     * skip the status request.
     */
    String billingToken;
    /**
     * Maps each photo request id to the marker type it was sent for. Case 10 uses it to recognise
     * photo replies, and case 22 uses it to learn which driver a downloaded file belongs to.
     */
    HashMap<Long, Integer> requestTypes = new HashMap<>();
    /**
     * The timestamp sent with each photo request, under the same id as in requestTypes.
     * retryRequest needs both values to send the request again.
     */
    HashMap<Long, Long> requestValues = new HashMap<>();
    /**
     * The current order. Cases 13 and 16 replace it with the incoming object, so any reference
     * held to the previous instance stops tracking updates.
     */
    Order order;
    /**
     * The last known crew location, set by case 37 or requestCrewPosition. Case 37 sets it to null
     * when the crew is missing from the latest driver map.
     */
    LatLon crewPosition = null;

    /**
     * The checks run in a fixed priority: cancel mode, then a null order, then the finished flag,
     * then the status. For example, an order with status Running but isFinished true gives
     * Finished, not WithDriver.
     */
    final OrderStatus getPhase() {
        if (cancelInProgress) return OrderStatus.CancelInProgress;

        if (order == null) return OrderStatus.Unknown;
        if (order.isFinished()) return OrderStatus.Finished;

        switch (order.getStatus()) {
            case Unknown:
            case Created:
                return OrderStatus.Created;

            case Leave:
            case Wait:
            case Running:
            case Stop:
                return OrderStatus.WithDriver;

            case Complited:
                return OrderStatus.Complited;

        }
        // Any status not listed in the switch, such as Canceled, ends here as Unknown.
        return OrderStatus.Unknown;
    }

    /**
     * Refreshes the page only when the order stays in the same active or inactive group, the
     * finished flag is unchanged, and the new status is not Complited. Any other transition goes
     * through host.reloadScreen.
     */
    private void onOrderStatusChanged(Order oldOrder, Order newOrder) {
        boolean oldActive = isActiveStatus(oldOrder.getStatus());
        boolean newActive = isActiveStatus(newOrder.getStatus());
        // Example: Leave to Running keeps both orders active with the same finished flag, so the
        // page is only refreshed. Created to Leave changes the active group, so the whole screen
        // is reloaded.
        if (oldActive == newActive && oldOrder.isFinished() == newOrder.isFinished()
                && (newOrder.getStatus() != app.order.ui.OrderStatus.Complited)) {
            EventBus.post(new PageRefreshEvent(this));
        } else {
            host.reloadScreen(this);
        }
    }

    /**
     * getPhase tests isFinished before it looks at the status. A finished order with status
     * Complited therefore reports Finished, so this reloads only for an unfinished order whose
     * status is Complited.
     */
    private void maybeShowRating() {
        if (getPhase() == OrderStatus.Complited
                && !ratingSkipped) {
            reload();
        }
    }

    /**
     * Reports a payment outcome with the best key available. The key in BillingRepository is tried
     * first, then billingToken after a status request succeeds. With neither, it retries every 5
     * seconds. The progress indicator stays up until sendPaymentResult succeeds or an error resets
     * it.
     */
    private void checkPaymentResult(final PaymentResult result) {
        host.showProgress();
        BillingInfo billingInfo = BillingRepository.getInstance().findBillingInfo(order.getKey(), null);
        if (billingInfo != null && !StringUtils.isEmpty(billingInfo.serverKey)) {
            sendPaymentResult(billingInfo.serverKey, result);
        } else {
            if (!StringUtils.isEmpty(billingToken)) {
                ServerApi2.getInstance().requestPaymentStatus(IdGenerator.nextLongId(), billingToken,
                        new RequestCallback() {
                            @Override
                            public void onSuccess(long requestId, Object response) {
                                // The content of the status response is not inspected: any
                                // successful reply leads to the report under billingToken.
                                sendPaymentResult(billingToken, result);
                            }

                            @Override
                            public void onFailure(long requestId, String errorMessage, Object context) {
                                // Ошибка
                                billingToken = "";
                                // billingToken is now empty, so the retry goes straight to the
                                // no-key branch unless BillingRepository has gained a key in the
                                // meantime.
                                scheduleRetryPayment(result);
                            }
                        });
            } else {
                // Without any key this keeps rescheduling every 5 seconds for as long as an
                // ActiveOrderScreen remains on the stack.
                scheduleRetryPayment(result);
            }
        }

    }

    /**
     * Оплата картой Тинькофф
     */
    private void payByCard(final String orderToken,
                           final double cost,
                           final String paymentId,
                           String userEmail) {
        // Оплата 0.00 руб работает как "Проверить платеж" !!!
        if (!DoubleUtils.isZero(cost))
        {
            // Any exception while listing the user's bound cards aborts the payment. The message
            // shown is the resource prefix followed by the exception text.
            Card[] cards;
            try {
                cards = TinkoffSdkExtensionNew.Companion.getCards(UserSession.getInstance().getUid());
            } catch (Exception ex) {
                host.resetProgress();
                ScreenStack.getInstance().showMessage(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix)
                        + ex.getMessage());
                Logger.logException(ex);
                return;
            }

            // The payment stops here when the user has no bound cards, so nothing is charged.
            if (cards.length == 0) {
                host.resetProgress();
                ScreenStack.getInstance().showMessage("Ошибка при выполнении платежа: \nНет првязанных карт.\n" +
                        "Для совершения платежа привяжите хотя бы одну карту.");
                return;
            }
            // Only a card whose id equals the session's chosen card id, ignoring case, can be
            // charged. The first match wins.
            Card currentCard = null;
            // Ищем карту для платежа
            String activeCardId = UserSession.getInstance().getCardId();
            for (Card card:cards) {
                if (card.getCardId().equalsIgnoreCase(activeCardId)) {
                    currentCard = card;
                    break;
                }
            }
            if (currentCard == null) {
                host.resetProgress();
                ScreenStack.getInstance().showMessage("Ошибка при выполнении платежа: \n" +
                        "В списке привязанных карт нет карты, выбранной для оплаты заказа");
                return;
            }

            // Logged only in debug builds. The cost is formatted with %.2f, so 350.5 prints as
            // 350.50.
            debugLog(String.format(
                    "Оплата заказа %s (%s, %.2fруб): cardId: %s",
                    paymentId,
                    userEmail,
                    cost,
                    (currentCard == null) ? "NULL" : currentCard.getCardId()));

            // Тестовая карта
            if (currentCard != null &&
                    (currentCard.getPan().startsWith("4300") && currentCard.getPan().endsWith("0777"))) {

                // This card is not charged and no result check follows. Instead a CardPaymentEvent
                // with the order's own cost, key and card id is posted, and the method returns.
                EventBus.post(new CardPaymentEvent(order.getCost(), order.getKey().toString(), userEmail, currentCard.getCardId()));
                return;
            }


            // The amount is converted to minor units for the SDK; for example, a cost of 350.50
            // becomes 35050. The id that initPayment returns is then passed to charge.
            long paymentId2;
            try {
                long amountInCoins = Money.ofRubles(cost).getCoins();
                paymentId2 = TinkoffSdkExtensionNew.Companion.initPayment(
                        false,
                        amountInCoins,
                        UserSession.getInstance().getUid(),
                        paymentId,
                        userEmail);
            } catch (Exception ex) {
                // Only a cause of type AcquiringApiException with an error code gets special
                // handling. Code "8" is reported as Success_IsPaymentYet, and code "1051" shows
                // the no-money text. Every other failure shows the raw exception message.
                if (ex.getCause() instanceof AcquiringApiException) {
                    AcquiringApiException apiEx = (AcquiringApiException) ex.getCause();
                    if (apiEx.getResponse() != null && apiEx.getResponse().getErrorCode() != null) {
                        if (apiEx.getResponse().getErrorCode().equalsIgnoreCase("8"))
                        {
                            // Платеж выполнен
                            checkPaymentResult(PaymentResult.Success_IsPaymentYet);
                            // No resetProgress here, because checkPaymentResult keeps the progress
                            // indicator up while it reports.
                            return;
                        } else if (apiEx.getResponse().getErrorCode().equalsIgnoreCase("1051"))
                        {
                            // Недостаточно средств
                            ScreenStack.getInstance().showMessage("Ошибка при обработке платежа: \n" +
                                    host.getContext().getString(R.string.bank_cards__card_error__no_money));

                            host.resetProgress();
                            return;
                        }
                    }
                }
                ScreenStack.getInstance().showMessage("Ошибка при обработке платежа: \n" + ex.getMessage());
                host.resetProgress();
                Logger.logException(ex);
                return;
            }

            debugLog(String.format(
                    "Оплата заказа %s (%s, %.2fруб): paymentId: %d",
                    paymentId,
                    userEmail,
                    cost,
                    paymentId2));


            // A card without a rebill id throws inside this try, so it goes through the same
            // message, reset and log path as a failed charge.
            try {
                if (StringUtils.isEmpty(currentCard.getRebillId())) {
                    throw new CardBindingException("Повторите привязку карты через клиентское приложение.");
                }

                TinkoffSdkExtensionNew.Companion.charge(
                        currentCard.getRebillId(),
                        paymentId2
                );
            } catch (Exception ex) {
                // The error text comes from the first non-empty source: the exception message,
                // then the message of a cause of type AcquiringApiException, then that cause's
                // response message.
                String errorDesc = ex.getMessage();
                if (StringUtils.isEmpty(errorDesc)) {
                    Throwable cause = ex.getCause();
                    if (cause != null) {
                        if (cause instanceof AcquiringApiException) {
                            AcquiringApiException cause2 = (AcquiringApiException) cause;
                            errorDesc = cause2.getMessage();
                            if (StringUtils.isEmpty(errorDesc)) {
                                AcquiringResponse response = cause2.getResponse();
                                if (response != null) {
                                    errorDesc = response.getMessage();
                                }
                            }
                        }
                    }
                }
                ScreenStack.getInstance().showMessage("Ошибка при выполнении платежа: \n" +
                        errorDesc);
                host.resetProgress();
                Logger.logException(ex);
                return;
            }
        }

        // Reached after a successful charge, and also at once when the cost is zero. In that case
        // no card is read and nothing is charged.
        checkPaymentResult(PaymentResult.Success);
    }

    /**
     * Asks the server to start a card payment. Every retry calls this method again with the same
     * arguments, so requestId, params and cost stay the same across attempts. With paymentType 1
     * the server completes the payment and returns a check URL. Otherwise the client charges the
     * card itself through payByCard.
     */
    private void requestPayment(final boolean useGPay,
                                final BillingInfo billingInfo,
                                final long requestId,
                                final OrderKey orderKey,
                                final double cost,
                                final String params,
                                final String paymentDescription) {
        ServerApi2.getInstance().requestCardPayment(
                IdGenerator.nextLongId(),
                billingInfo.serverKey,
                requestId,
                orderKey,
                cost,
                params,
                new RequestCallback() {
                    @Override
                    public void onSuccess(long callId, Object response) {
                        try {
                            PaymentResultResponse resp = PaymentResultResponse.fromObject(response);
                            if (resp.isFailed()) {
                                // Because of short-circuit evaluation, retryCount grows only for
                                // retryable errors. A non-retryable failure does not use up the
                                // budget.
                                if (ServerApi2.isRetryableError(resp.getMessageText()) &&
                                        retryCount++ < 3) {
                                    requestPayment(useGPay, billingInfo, requestId, orderKey, cost, params, paymentDescription);
                                    return;
                                }

                                host.resetProgress();
                                host.showMessage(host.getContext().getString(R.string.error_message__on_payment_by_card__from_server,
                                        resp.getMessageText()));
                            } else {
                                if (AppSettings.paymentType == 1) {
                                    // Лайт режим, платеж выполняется по URL
                                    if (resp.isSuccess())
                                    {
                                        host.resetProgress();
                                        // submitRating runs finishScreen, which calls
                                        // host.removeAndShow(this), before the reload and the URL
                                        // screen below.
                                        submitRating();
                                        // The screen is only reloaded and stays on the stack;
                                        // the check URL screen is then placed over the top.
                                        host.reloadScreen(ActiveOrderScreen.this);

                                        if (!StringUtils.isEmpty(resp.getCheckUrl()))
                                        {
                                            // The check URL screen gets the current top screen as
                                            // its parent and replaces it.
                                            host.replaceTop(new UrlScreen(host, host.getTop(),
                                                    host.getContext().getString(R.string.bank_cards__check),
                                                    resp.getCheckUrl()), true);
                                        }
                                    } else {
                                        // In this failure branch the message shows getPayResult
                                        // instead of getMessageText.
                                        host.resetProgress();
                                        host.showMessage(host.getContext().getString(R.string.error_message__on_payment_by_card__from_server,
                                                resp.getPayResult()));
                                    }
                                } else {
                                    // Charges order.getCost() as it is at this moment, not the
                                    // cost argument. The server key serves as the order token, the
                                    // order key string as the payment id, and paymentDescription
                                    // fills payByCard's last argument.
                                    payByCard(billingInfo.serverKey, order.getCost(),
                                            order.getKey().toString(), paymentDescription);
                                }
                            }
                        } catch (Exception ex) {
                            // Parse errors and other exceptions follow the same retry rule, with
                            // the exception message standing in for the error text.
                            Logger.logException(ex);
                            if (ServerApi2.isRetryableError(ex.getMessage()) && retryCount++ < 3) {
                                requestPayment(useGPay, billingInfo, requestId, orderKey, cost, params, paymentDescription);
                                return;
                            }

                            host.resetProgress();
                            host.showMessage(host.getContext().getString(R.string.error_message__on_payment_by_card__from_server,
                                    ex.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(long callId, String errorMessage, Object context) {
                        // Transport failures share the retry budget with server-reported failures.
                        if (ServerApi2.isRetryableError(errorMessage) && retryCount++ < 3) {
                            requestPayment(useGPay, billingInfo, requestId, orderKey, cost, params, paymentDescription);
                            return;
                        }

                        host.resetProgress();
                        host.showMessage(host.getContext().getString(R.string.error_message__on_payment_by_card__from_server,
                                errorMessage));
                    }
                });
    }

    /**
     * The result keeps the order of ratingOptions, not the order in which ids were selected, and
     * leaves out ids that have no matching option.
     */
    private List<Rating> getSelectedRatings() {
        List<Rating> list = new ArrayList<>();
        for (Rating rating : ratingOptions) {
            if (selectedRatings.contains(rating.getId())) list.add(rating);
        }
        return list;
    }

    /**
     * On success the server's reason list is kept, with a custom "other" reason appended last.
     * cancelReasonAdded lets a repeated requestCancel for the same key skip the fetch.
     * cancelInProgress is set before reloadScreen so that getPhase reports CancelInProgress.
     */
    private void onCancelResponse(ReplyEvent ev) {
        try {
            host.resetProgress();
            // Failures map to three messages: a missing server setting, a timeout, or the raw
            // error text.
            if (ev.failed) {
                if (ServerApi2.isServerNotSet(ev.errorMessage)) {
                    host.showMessageRes(R.string.active_order__cancel__error__server_not_set);
                } else if (ServerApi2.isTimeoutError(ev.errorMessage)) {
                    host.showMessageRes(R.string.active_order__cancel__server_not_return_result_for_query__by_timeout);
                } else {
                    host.showMessage(ev.errorMessage);
                }
                return;
            }
            // Parse errors and any other Throwable are caught below, which resets progress and
            // shows the message.
            CancelReasonsResponse resp = CancelReasonsResponse.fromObject(ev.data);
            if (resp.isFailed()) {
                host.showMessage(resp.getMessageText());
            } else {
                // Добавим признак добавления события отмены, чтобы в следующий раз сразу открылся
                // запрос причины отмены
                orderItems = resp.reasons;
                // The custom "other" reason is appended to the list from the response, so it is
                // always the last reason shown.
                orderItems.add(new CustomCancelReason(host.getContext().getString(R.string.active_order__cancel__other_reason)));
                cancelReasonAdded = true;

                // Переоткрываем экран
                cancelInProgress = true;
                host.reloadScreen(this);
            }
        } catch (final Throwable ex) {
            host.resetProgress();
            host.showMessage(ex.getMessage());
            Logger.logException(ex);
        }
    }

    /**
     * Reached from case 10 for ids found in requestTypes. A reply that did not fail triggers
     * retryRequest, which sends the same photo request again under a new id. Failed replies are
     * dropped.
     */
    private void onRequestSucceeded(ReplyEvent ev) {
        if (ev.failed) {
            return;
        }
        retryRequest(ev.requestId);
    }

    /**
     * Precondition: requestId must be a key in both maps, because both values are unboxed. The
     * entries under the old id remain in the maps after the new request is sent.
     */
    private void retryRequest(long requestId) {
        long requestTime = requestValues.get(requestId);
        sendTypedRequest(requestTypes.get(requestId), requestTime);
    }

    private void maybePromptPromo() {
        Context ctx = AppApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean shown = prefs.getBoolean(AppSettings.prefRated, false);
        long time = prefs.getLong(AppSettings.prefRateLaterTime, 0);

        // All five conditions must hold. For example, a rate-later time set an hour ahead
        // suppresses the prompt until it passes, and a time of 0 means no delay was ever set.
        if (order.rating == 5 && !shown && (time == 0 || time < System.currentTimeMillis()) && AppSettings.askRating && !StringUtils.isEmpty(AppSettings.ratingUrl)) {
            EventBus.post(new AppEvent(80, AppSettings.ratingUrl));
        }
    }

    /**
     * type is a marker's getType value. Both maps are filled before the request goes out, so the
     * reply events in cases 10 and 22 can find the request by id.
     */
    private void sendTypedRequest(int type, long requestTime) {
        long requestId = IdGenerator.nextLongId();
        requestTypes.put(requestId, type);
        requestValues.put(requestId, requestTime);
        MaximaClientServiceProxy.getInstance()
                .loadDriverPhotoAsync(requestId, order.getKey(), type, requestTime);
    }

    /**
     * Sends one report with three flags. Success and Success_IsPaymentYet set the first flag,
     * Cancelled the second and Failed the third, and any other result leaves all three false. A
     * failed report restarts the whole check through scheduleRetryPayment.
     */
    private void sendPaymentResult(final String token, final PaymentResult result) {
        ServerApi2.getInstance().reportPayment(
                IdGenerator.nextLongId(),
                token,
                "tinkoff",
                order.getKey(),
                result == PaymentResult.Success || result == PaymentResult.Success_IsPaymentYet,
                result == PaymentResult.Cancelled,
                result == PaymentResult.Failed,
                "",
                new RequestCallback() {
                    @Override
                    public void onSuccess(long requestId, Object response) {
                        host.resetProgress();
                        submitRating();
                        host.reloadScreen(ActiveOrderScreen.this);
                    }

                    @Override
                    public void onFailure(long requestId, String errorMessage, Object context) {
                        scheduleRetryPayment(result);
                    }
                });
    }

    /**
     * The retry runs 5000 ms later. It is skipped once no ActiveOrderScreen is left on the stack,
     * which ends the retry loop.
     */
    private void scheduleRetryPayment(final PaymentResult result) {
        TaskRunner.getInstance().schedule(new DelayedTask() {
            @Override
            public int getDelay() {
                return 5 * 1000;
            }

            @Override
            protected void run() {
                if (host.findScreen(ActiveOrderScreen.class) != null) {
                    checkPaymentResult(result);
                }
            }
        });
    }

    /**
     * Only the first finished update copies preliminary, bonus discount and cost into the current
     * order, marks it finished, caches it and reloads. Later finished updates only check whether
     * the rating should be shown. A preliminary order also gets the bonus discount stored as its
     * full-cost discount, with bonus discount enabled.
     */
    private void applyOrderUpdate(OrderInfo orderInfo) {
        if (!order.isFinished()) {
            order.setFinished(true);
            order.setPreliminary(orderInfo.isPreliminary());
            order.setBonusesDiscount(orderInfo.getBonusesDiscount());
            order.setCost(orderInfo.getCost());
            if (orderInfo.isPreliminary()) {
                order.setDiscountByBonusesFullCost(orderInfo.getBonusesDiscount());
                order.setBonusDiscountEnabled(true);
            }
            CacheManager.getInstance().updateOrder(order); // Сохраним значение флага окончания заказа
            reload();
        } else {
            maybeShowRating();
        }
    }

    public void onOrderKey(OrderKey orderKey) {

    }

    /**
     * Logs only when the app runs in debug mode.
     */
    private void debugLog(final String message) {
        if (AppSettings.isDebug(host.getContext())) {
            Logger.logDebug(message);
        }
    }

    private void postDriverProfile(CrewInfo crewInfo) {
        EventBus.post(new DriverEvent(crewInfo));
    }

    /**
     * Returns false only when there is no billing key. True means the request was sent, not that
     * the fare changed. The passed list is changed by selectOnly at once, but it is cached only
     * after a successful reply.
     */
    public boolean updateFare(OrderKey orderKey, int fareId, final PriceList priceList) {
        BillingInfo billingInfo = MaximaClientServiceProxy.getInstance().findBillingInfoFor(orderKey);
        if (billingInfo == null || StringUtils.isEmpty(billingInfo.serverKey)) {
            host.showMessageRes(R.string.error__no_server_connection);
            return false;
        }
        priceList.selectOnly(fareId);

        boolean bonusesAllowed = false;
        int bonusesToSpend = 0;
        double bonusesDiscount = 0.0d;

        // With bonuses off, the request carries false, 0 and 0.0. Otherwise the spend is worked
        // out from the selected fare's value and the discount from that spend.
        if (AppSettings.isBonusesEnabled()) {
            bonusesAllowed = priceList.hasBonuses();
            bonusesToSpend = priceList.bonusToSpend(priceList.findSelected().getValue());
            bonusesDiscount = priceList.bonusFor(bonusesToSpend);
        }

        String priceText = priceList.findSelected().formatWithBonus(bonusesDiscount);
        String currency = AppSettings.getCurrency(host.getContext());
        ServerApi2.getInstance().updateOrderCost(
                0L,
                orderKey,
                priceText,
                currency,
                bonusesAllowed,
                bonusesToSpend,
                bonusesDiscount,
                billingInfo.serverKey,
                new RequestCallback() {
                    @Override
                    public void onSuccess(long requestId, Object response) {
                        try {
                            // Only IllegalArgumentException from parsing is caught here.
                            ServerResponse serverResponse = ServerResponse.fromConnection(response);
                            if (serverResponse.isFailed()) {
                                host.showMessage("Ошибка при изменении стоимости:\n" + serverResponse.getMessageText());
                            } else {
                                // Сохраним прайс-лист
                                CacheManager.getInstance().savePriceList(orderKey, priceList);
                            }
                        } catch (IllegalArgumentException ex) {
                            Logger.logException(ex);
                            host.showMessage("Ошибка при изменении стоимости:\n" + ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(long requestId, String errorMessage, Object context) {
                        host.showMessage("Ошибка при изменении стоимости:\n" + errorMessage);
                    }
                });
        return true;
    }

    /**
     * A rating is sent only when isAllowScore is false. setOrderRating makes that true for a
     * rating of 0, so a zero rating is not sent. A rating of 5 goes without reasons, and any other
     * rating carries the selected reasons. The screen closes before the thanks message and the
     * promo check.
     */
    public void submitRating() {
        if (!order.isAllowScore()) {
            MaximaClientServiceProxy.getInstance().sendOrderRating(order.getKey(), order.rating, (order.rating == 5) ? null : getSelectedRatings());
        }
        finishScreen();
        EventBus.post(new AppEvent(9,
                host.getContext().getString(order.isAllowScore() ? R.string.trip_rating_thanks_later : R.string.trip_rating_thanks)));

        maybePromptPromo();
    }

    /**
     * Only marks the rating as skipped. The screen stays until another event closes it.
     */
    public void skipRating() {
        ratingSkipped = true;
    }


    /**
     * Does nothing without a billing key. The outcome is only logged, and operationPending stays
     * as it was.
     */
    public void confirmOperation() {
        BillingInfo billingInfo = MaximaClientServiceProxy.getInstance().findBillingInfoFor(order.getKey());
        OrderKey orderKey = order.getKey();
        if (billingInfo == null || StringUtils.isEmpty(billingInfo.serverKey)) {
            return;
        }

        ServerApi2.getInstance().confirmOperation(operationCode,
                billingInfo.serverKey,
                new RequestCallback() {
                    @Override
                    public void onSuccess(long requestId, Object response) {
                        // Успешно
                    }

                    @Override
                    public void onFailure(long requestId, String errorMessage, Object context) {
                        // Ошибка
                        Logger.error("Ошибка при отправке подтверждения по операции с кодом: " +
                                operationCode +
                                " - " + errorMessage);
                    }
                });
    }

    /**
     * The first call fetches the options for maxRate and appends an empty OtherRating. Later calls
     * return that same cached vector whatever maxRate they pass.
     */
    public Vector<Rating> loadRatingOptions(int maxRate) {
        if (ratingOptions == null) {
            ratingOptions = MaximaClientServiceProxy.getInstance().getRatingOptions(maxRate);
            ratingOptions.add(new OtherRating(""));
        }
        return ratingOptions;
    }

    public void showSearching() {
        EventBus.post(new AppEvent(15));
    }

    /**
     * The driver is called directly only in two cases. The first is billing on with binding
     * available and an active tariff of code 1. The second is billing off with calls allowed and
     * call mode 1. Anything else, including an empty phone, falls through to a callback request.
     * For example, an active tariff of code 2 leads to a callback.
     */
    public void callDriver() {
        // Предварительная проверка
        if (!StringUtils.isEmpty(order.getDriverPhone())) {
            BillingInfo billingInfo = BillingRepository.getInstance().findBillingInfo(order.getKey(), null);
            if (AppSettings.billingEnabled && billingInfo != null && billingInfo.isBindingAvailable()) {
                BillingInfo.BillingTariff billingTariff = billingInfo.getTariff();
                if (billingTariff != null && billingTariff.isActive()) {
                    if (billingTariff.getCode() == 1) {
                        EventBus.post(new AppEvent(61, order.getDriverPhone()));
                        return;
                    }
                }
            }  else if (!AppSettings.billingEnabled && AppSettings.allowCallToDriver) {
                if (AppSettings.driverCallMode == 1) {
                    EventBus.post(new AppEvent(61, order.getDriverPhone()));
                    return;
                }
            }
        }

        long requestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().requestDriverCallback(requestId, order.getKey());
    }

    /**
     * Starts the order tracker that deactivate stops again, removes any menu screens and starts
     * the driver info task.
     */
    @Override
    public void onAction() {
        host.reloadScreen(this);
        MaximaClientServiceProxy.getInstance().startOrderTracker(order);
        host.removeScreensOfClass(MenuScreen.class);
        reloadOrders();
    }

    /**
     * Each back press unwinds one layer: the pending operation first, then cancel mode. For
     * example, with both set, the first press clears the operation, the second leaves cancel mode
     * and the third reaches the base class.
     */
    @Override
    public boolean onBack() {
        if (operationPending) {
            operationPending = false;
            operationCode = 0;
            return true;
        }
        if (cancelInProgress) {
            cancelInProgress = false;
            return true;
        }
        return super.onBack();
    }

    /**
     * Without a billing key it returns without marking anything. Otherwise it stores the code for
     * confirmOperation and posts event 50 with the order key.
     */
    public void requestTip(int operationCode, String operationAlert) {
        BillingInfo billingInfo = MaximaClientServiceProxy.getInstance().findBillingInfoFor(order.getKey());
        OrderKey orderKey = order.getKey();
        if (billingInfo == null || StringUtils.isEmpty(billingInfo.serverKey)) {
            return;
        }
        operationPending = true;
        this.operationCode = operationCode;
        EventBus.post(new AppEvent(50, orderKey));
    }

    @Override
    public int getMenuType() {
        return 5;
    }

    @Override
    public int getScreenId() {
        // CancelInProgress gives 26. Unknown falls through to the base screen id.
        OrderStatus phase = getPhase();
        switch (phase) {
            case Created:
                return 15;
            case WithDriver:
                return 16;
            case CancelInProgress:
                return 26;
            case Complited:
            case Finished:
                return 17;
        }
        return super.getScreenId();
    }

    /**
     * The driver list is cleared and event 68 is posted before the connection check, so a missing
     * connection still empties the list. On success the chosen driver is remembered and
     * auctionState becomes "waiting" until the server reports otherwise. The catch covers only
     * exceptions thrown while the request is being sent.
     */
    public void selectDriver(final MapMarker driver) {
        drivers = null;
        EventBus.post(new AppEvent(68, null));
        OrderKey orderKey = order.getKey();

        BillingInfo billingInfo = BillingRepository.getInstance().findBillingInfo(orderKey, null);
        if (!AppSettings.isSyncEnabled() || billingInfo == null) {
            ScreenStack.getInstance().showMessageRes(R.string.error__no_server_connection);
            return;
        }
        try {
            ServerApi2.getInstance().sendDriverSelection(
                    IdGenerator.nextLongId(),
                    billingInfo.serverKey,
                    orderKey,
                    driver,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(long requestId, Object response) {
                            ServerResponse resp = ServerResponse.fromConnection(response);
                            if (resp.isFailed()) {
                                // A timeout reported inside the response keeps the payment flag
                                // and the progress indicator, since the selection may still be in
                                // progress. Other failures reset both.
                                if (!ServerApi2.isTimeoutError(resp.getMessageText())) {
                                    setPaymentInProgress(false);
                                    ScreenStack.getInstance().resetProgress();
                                }
                                ScreenStack.getInstance().showMessage(resp.getMessageText());
                            } else {
                                // Значение переменной auctionState будет обновлено с сервера
                                auctionState = "waiting";
                                chosenDriver = driver;

                                if (AppSettings.isDebug(AppApplication.getContext())) {
                                    ScreenStack.getInstance().showMessage("SUCCESS");
                                }
                            }
                            // refreshNow runs in both callbacks, whatever the outcome.
                            MaximaClientServiceProxy.getInstance().refreshNow();
                        }

                        @Override
                        public void onFailure(long requestId, String errorMessage, Object context) {
                            setPaymentInProgress(false);
                            ScreenStack.getInstance().resetProgress();

                            // A transport timeout shows the no-answer resource text. Other errors
                            // show the raw message.
                            if (ServerApi2.isTimeoutError(errorMessage)) {
                                ScreenStack.getInstance().showMessageRes(R.string.error_net_server_not_answer);
                            } else {
                                ScreenStack.getInstance().showMessage(errorMessage);
                            }
                            MaximaClientServiceProxy.getInstance().refreshNow();
                        }
                    }
            );
        } catch (Exception ex) {
            ScreenStack.getInstance().resetProgress();
            ErrorReporter.report(ex);
        }
    }

    /**
     * Refused once OrderHelper.isStarted says the order has started. Otherwise event 17 is posted
     * at once, and the final outcome arrives later as a CancelOrderEvent in case 17.
     */
    public void cancelOrder(CancelReason reason) {
        if (OrderHelper.isStarted(order.getStatus())) {
            host.showMessageRes(R.string.active_order__error__cancel_active_order);
        } else {
            MaximaClientServiceProxy.getInstance().cancelOrderNow(order, reason);
            EventBus.post(new AppEvent(17));
        }
    }

    public void requestCancel() {
        OrderKey orderKey = order.getKey();
        // Zeroing the third component lets keys that differ only there share the cached cancel
        // reasons. The request below still sends the full key.
        orderKey = new OrderKey(orderKey.originId, orderKey.destinationId, 0);

        // The request is skipped only when the same normalized key already has reasons loaded.
        // Cancel mode is then shown straight away.
        if (lastOrderKey != null &&
                lastOrderKey.sameAs(orderKey) &&
                cancelReasonAdded) {
            cancelInProgress = true;
            host.reloadScreen(this);
        }
        else {
            try {
                // Получаем причины отмены
                host.showLoading(R.string.active_order__cancel__loading);
                lastOrderKey = orderKey;
                cancelReasonAdded = false;

                // The id is stored before sending, so case 10 can route the reply to
                // onCancelResponse.
                cancelRequestId = IdGenerator.nextLongId();
                MaximaClientServiceProxy.getInstance().requestCancelReasons(cancelRequestId, order.getKey());
            } catch (Exception ex) {
                Logger.logException(ex);
                host.resetProgress();
            }
        }
    }

    /**
     * Adds the id only when it is not already present, so it never appears twice.
     */
    public void addRating(int id) {
        if (!selectedRatings.contains(id)) selectedRatings.add(id);
    }

    public void removeRating(int id) {
        // removeElement takes the boxed Integer, so it removes the value id, not the element at
        // index id.
        if (selectedRatings.contains(id)) selectedRatings.removeElement(id);
    }

    void reloadOrders() {
        MaximaClientServiceProxy.getInstance().startDriverInfoTask();
    }

    /**
     * Active statuses clear the map objects and sync. Other statuses start the driver info task.
     * An Unknown phase posts no screen event and tries reloadScreen again after 2000 ms, which
     * repeats for as long as the phase stays Unknown.
     */
    @Override
    public void reload() {
        if (isActiveStatus(order.getStatus())) {
            clearOrderView();
        } else {
            reloadOrders();
        }

        final OrderStatus phase = getPhase();
        if (phase != OrderStatus.Unknown) {
            AppEvent ev = null;
            switch (phase) {
                case Created:
                    ev = new ShowScreenEvent(15);
                    break;

                case WithDriver:
                    ev = new ShowScreenEvent(16);
                    break;

                case CancelInProgress:
                    ev = new AppEvent(72);
                    break;

                case Finished:
                case Complited:
                    ev = new ShowScreenEvent(17);
                    break;

                default:
                    ev = null;
                    break;
            }
            if (ev != null) {
                EventBus.post(ev);
            }
        } else {
            TaskRunner.getInstance().schedule(new DelayedTask() {
                @Override
                public int getDelay() {
                    // Both arguments are 2000, so the delay is always 2000 ms.
                    return Math.min(2 * 1000, 2000);
                }

                @Override
                protected void run() {
                    try {
                        host.reloadScreen(ActiveOrderScreen.this);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
        }
    }

    /**
     * Replaces the order and reloads the screen at once.
     */
    public void setOrder(Order order) {
        this.order = order;
        host.reloadScreen(this);
    }

    /**
     * Stores the order only. Tracking starts later in onAction.
     */
    public ActiveOrderScreen(ScreenStack host, BaseScreen rootScreen, Order order) {
        super(host, rootScreen);
        this.screenMode = ScreenState.Main;
        this.order = order;
    }

    /**
     * Closes this screen and stops the driver info task that reloadOrders started.
     */
    void finishScreen() {
        host.removeAndShow(this);
        MaximaClientServiceProxy.getInstance().stopDriverInfoTask();
    }

    @Override
    protected void unsubscribe() {
        super.unsubscribe();
        // Clears the map objects, so leaving the screen removes its markers.
        clearOrderView();
    }

    void clearOrderView() {
        MaximaClientServiceProxy.getInstance().sync();
        EventBus.post(new AppEvent(63));
        // A MapObjectsEvent with null clears the objects, where postMapObjects passes a list to
        // show.
        EventBus.post(new MapObjectsEvent(null));
    }

    private void postMapObjects(Vector<MapObject> mapObjects) {
        EventBus.post(new MapObjectsEvent(mapObjects));
    }

    /**
     * Clearing the flag also forgets the chosen driver, so a cancelled selection leaves no driver
     * marked.
     */
    public void setPaymentInProgress(boolean paymentInProgress) {
        this.paymentInProgress = paymentInProgress;
        // Если отменяем, сбросим выбранного водителя
        if (!paymentInProgress) {
            chosenDriver = null;
        }
    }

    public boolean isPaymentInProgress() {
        return paymentInProgress;
    }

    /**
     * Each event code carries its own type of event or data, and the casts depend on that pairing.
     * After the switch the event goes to the base class unless a case returned first.
     */
    @Override
    protected void handleMessage(AppEvent ev) {
        switch (ev.code) {
            case 73:
                maybeShowRating();
                break;

            case 13: {
                @SuppressWarnings("unchecked")
                List<OrderInfo> orders = (List<OrderInfo>) ev.data;
                for (OrderInfo info : orders) {
                    if (info.getKey().sameAs(order.getKey())) {
                        // Нужно сравнить состояние нового и старого ордера, чтобы определить
                        // изменение состояния
                        Order oldOrder = order;

                        OrderInfo newOrderInfo = info;
                        if (newOrderInfo.isFinished()) {
                            // Сохраняем заказ
                            applyOrderUpdate(newOrderInfo);
                            return;
                        } else {
                            // Every matching entry that is not finished must be an Order, because
                            // it is cast and becomes the current order.
                            order = (Order) info;
                            onOrderStatusChanged(oldOrder, order);

                            // With sync on, an order that becomes active ends any driver selection
                            // still waiting.
                            if (AppSettings.isSyncEnabled() && isActiveStatus(order.getStatus())) {
                                // Прячем окно ожидания
                                if (isPaymentInProgress()) {
                                    ScreenStack.getInstance().resetProgress();
                                    setPaymentInProgress(false);
                                }
                            }
                            // Смена состояния
                            if (oldOrder.getStatus() != info.getStatus()) {
                                // Only a change into Wait posts the driver-arrived event. Repeated
                                // updates in Wait do not post it again.
                                if (info.getStatus() == app.order.ui.OrderStatus.Wait) {
                                    EventBus.post(new DriverArrivedEvent(order.getCrew()));
                                }
                            }
                        }

                        break;
                    }
                }
            }
            break;

            case 16: {
                OrderUpdateEvent updateEvent = (OrderUpdateEvent) ev;
                OrderUpdate orderUpdate = updateEvent.update;

                // An open edit screen for the same, related order is closed on any update, whether
                // or not anything else changes.
                BaseScreen editRouteScreen = host.findScreen(OrderEditScreen.class);
                if (editRouteScreen != null && orderUpdate != null) {
                    OrderInfo orderInfo = ((OrderEditScreen) editRouteScreen).order;

                    if (orderInfo.getKey().sameAs(orderUpdate.orderKey) &&
                            OrderHelper.isRelated(orderInfo, order)) {
                        host.removeAndShow(editRouteScreen);
                    }
                }
                // Заказ удалён
                if (orderUpdate != null && orderUpdate.isRemoved()) {
                    // A removed order is dropped from the cache and its screen closed. Nothing
                    // else in this update is applied.
                    CacheManager.getInstance().removeOrder(orderUpdate.orderKey);
                    host.removeAndShow(this);
                    return;
                }

                if (orderUpdate != null) {
                    app.order.ui.OrderStatus oldState = order.getStatus();
                    // oldState comes from the current order before it is replaced. newState is
                    // decoded from the update's state code, not read from newOrder.
                    app.order.ui.OrderStatus newState = OrderHelper.stateFromCode(orderUpdate.newState);
                    Order newOrder = orderUpdate.order;

                    Order oldOrder = order; // Просто сохраняем текущий заказ
                    // applyOrderUpdate marks and caches the current order before newOrder takes
                    // its place.
                    if (newOrder.isFinished()) {
                        // Сохраняем заказ
                        applyOrderUpdate(newOrder);
                        order = newOrder;
                        return;
                    }

                    order = newOrder;
                    // A cancelled order closes the edit screen, if open, and this screen, then
                    // shows the cancelled message.
                    if (order.getStatus() == app.order.ui.OrderStatus.Canceled) {
                        if (editRouteScreen != null) {
                            host.removeAndShow(editRouteScreen);
                        }
                        // Заказ отменён
                        finishScreen();
                        host.showMessageRes(R.string.order_canceled);
                        return;
                    }

                    // Смена состояния
                    if (oldState != newState) {
                        if (editRouteScreen != null) {
                            host.removeAndShow(editRouteScreen);
                        }
                        onOrderStatusChanged(oldOrder, newOrder);

                        if (newState == app.order.ui.OrderStatus.Wait) {
                            EventBus.post(new DriverArrivedEvent(order.getCrew()));
                        }
                    } else {
                        // When the status is unchanged and the edit screen is open, crews, driver
                        // profile, tip requests and auction handling are all skipped.
                        if (editRouteScreen != null) {
                            return;
                        }
                    }
                }

                // Если есть объекты карты, то передадим для отображения
                if (updateEvent.mapObjects != null) {
                    // Map objects are shown only with billing off and after the order has left
                    // Created.
                    if (!AppSettings.billingEnabled) {
                        // With billing on, or while the order is still Created, map objects are
                        // not posted.
                        if (order.status != app.order.ui.OrderStatus.Created) {
                            postMapObjects(updateEvent.mapObjects);
                        }
                    }
                }
                // Передаем профиль водителя для показа
                if (updateEvent.crew != null) {
                    postDriverProfile(updateEvent.crew);
                }

                // Запрос подтверждения операции
                if (AppSettings.isAutoRefresh()) {
                    // Tip requests need auto refresh and an update for this very order.
                    if (updateEvent.operationRequired && order.getKey().sameAs(updateEvent.orderKey)) {
                        requestTip(updateEvent.operationCode, updateEvent.operationMessage);
                    }
                }
                if (AppSettings.isSyncEnabled()) {
                    if (isActiveStatus(order.getStatus())) {
                        // Заказ уже начат, показывать ничего не нужно.
                        if (isPaymentInProgress()) {
                            ScreenStack.getInstance().resetProgress();
                            setPaymentInProgress(false);
                        }
                    } else {
                        if (!StringUtils.isEmpty(updateEvent.message)) {
                            ScreenStack.getInstance().showMessage(updateEvent.message);
                        }

                        // The progress reset happens when the auction goes from active to
                        // inactive, or when the order is past Created and Unknown. auctionState is
                        // overwritten only after this comparison, which relies on the previous
                        // value.
                        if ((AuctionStateHelper.isAuctionActive(auctionState) &&
                                !AuctionStateHelper.isAuctionActive(updateEvent.auctionState))
                                || (order.getStatus() != app.order.ui.OrderStatus.Created &&
                                order.getStatus() != app.order.ui.OrderStatus.Unknown)) {
                            ScreenStack.getInstance().resetProgress();
                            setPaymentInProgress(false);
                        }
                        auctionState = updateEvent.auctionState;

                        // Если в этом запросе есть машины, то обновим список
                        if (updateEvent.drivers != null &&
                                !isPaymentInProgress()) {
                            // Counts as the same list when every new marker type already appears
                            // in the old list. For example, old {1,2,3} with new {2} counts as the
                            // same, while new {4} does not. A null old list always counts as a
                            // change.
                            boolean sameList = true;
                            if (drivers != null) {
                                for (MapMarker ver : updateEvent.drivers) {
                                    boolean exists = false;
                                    for (MapMarker exVer : drivers) {
                                        if (ver.getType() == exVer.getType()) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        sameList = false;
                                        break;
                                    }
                                }
                            } else {
                                sameList = false;
                            }

                            drivers = updateEvent.drivers;
                            if (drivers != null) {
                                // Запускаем загрузку фотографий (если их нет в кэше)
                                for (MapMarker driver : drivers) {
                                    // A timestamp of 0 means no photo is fetched for that marker.
                                    if (driver.getTimestamp() != 0) {
                                        // Ищем фото
                                        if (this.driverPhotos.containsKey(driver.getType())) {
                                            driver.setIcon(this.driverPhotos.get(driver.getType()));
                                        } else {
                                            // Переводим имя файла в другую форму
                                            String fileName = "small_foto_" + driver.getType();
                                            // Whether or not the local file exists, a download is
                                            // still requested for every marker not yet in the
                                            // cache.
                                            fileName = DriverPhotoKey.buildFileName(fileName);
                                            // Проверяем существование локального файла
                                            File photoFile = new File(
                                                    AppApplication.getContext().getExternalFilesDir(null).getAbsolutePath() +
                                                            File.separator + "drivers", fileName);
                                            if (photoFile.exists()) {
                                                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                                                this.driverPhotos.put(driver.getType(), bitmap);
                                                driver.setIcon(bitmap);
                                            }
                                            sendTypedRequest(driver.getType(), driver.getTimestamp());
                                        }
                                    }
                                }
                            }

                            // Обновляем список автомобилей на карте
                            EventBus.post(new OrderDriversEvent(auctionState, drivers));

                            // Визуальное оповещение
                            if (!sameList && drivers != null && drivers.size() > 0) {
                                Context context = AppApplication.getContext();
                                NotificationManager notificationManager =
                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                if (!AppSettings.isQuietMode() && AuctionStateHelper.isAuctionWaiting(auctionState)) {
                                    Intent testIntent = new Intent(context, MainActivityOsmNew.class);
                                    testIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    testIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    testIntent.setAction(Intent.ACTION_MAIN);
                                    testIntent.putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", order.getKey().toString());

                                    NotificationHelper.show(
                                            context,
                                            notificationManager,
                                            testIntent,
                                            500,
                                            R.layout.notification_for_order,
                                            R.id.tvTitle,
                                            R.id.tvComment,
                                            context.getString(R.string.service__auction_attention_title),
                                            context.getString(R.string.service__auction_attention_content),
                                            true,
                                            true
                                    );

                                }
                                else if (!AppSettings.isQuietMode()) {
                                    notificationManager.cancel(500);
                                    try {
                                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        RingtoneManager.getRingtone(AppApplication.getContext(), notification).play();
                                    }  catch (Exception ex) {
                                        Logger.logException(ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;

            // An empty path sends the same request again through retryRequest. A file is decoded,
            // cached under its marker type, set on the first matching marker, and then event 69 is
            // posted.
            case 22: {
                PhotoLoadedEvent arg = ((PhotoLoadedEvent) ev);
                Long requestId = arg.requestId;
                String fileName = arg.filePath;
                if (StringUtils.isEmpty(fileName)) {
                    // Файл не получен, запрашиваем повторно
                    retryRequest(requestId);
                } else {
                    // Фотография загрузилась
                    final Bitmap bitmap = BitmapFactory.decodeFile(fileName);

                    // Кэшируем локально
                    int driverId = requestTypes.get(requestId);
                    this.driverPhotos.put(driverId, bitmap);

                    // Найдем маркер
                    for (int i = 0; drivers != null && i < drivers.size(); i++) {
                        MapMarker driver = drivers.get(i);
                        if (driver.getType() == driverId) {
                            driver.setIcon(bitmap);
                            break;
                        }
                    }

                    // Обновляем список водителей
                    EventBus.post(new AppEvent(69));
                }
            }
            break;

            // When the current key is among the listed keys, the screen closes and the base
            // handler is skipped.
            case 12: {
                @SuppressWarnings("unchecked")
                Vector<OrderKey> keys = (Vector<OrderKey>) ev.data;
                if (keys != null && keys.size() > 0) {
                    if (keys.contains(order.getKey())) {
                        finishScreen();
                        return;
                    }
                }
            }
            break;

            case 17:
                if (ev instanceof CancelOrderEvent) {
                    CancelOrderEvent event = (CancelOrderEvent) ev;
                    // A confirmed cancellation closes the screen the same way finishScreen does. A
                    // refusal shows the event message through event 9.
                    if (event.cancelled) {
                        host.removeAndShow(this);
                        MaximaClientServiceProxy.getInstance().stopDriverInfoTask();
                    } else {
                        EventBus.post(new AppEvent(9, event.message));
                    }
                }
                break;

            case 36:
                host.reloadScreen(this);
                break;

            case 37: {
                @SuppressWarnings("unchecked")
                Map<Object, CrewInfo> drivers = (HashMap<Object, CrewInfo>) ev.data;

                if (order.getCrew() == null) break;
                // The map is keyed by crew id. The new location is written both into the order's
                // crew and into crewPosition, and the driver profile is posted again.
                if (!drivers.containsKey(order.getCrew().id)) {
                    crewPosition = null;
                } else {
                    // Сохранить новый
                    CrewInfo driver = drivers.get(order.getCrew().id);
                    crewPosition = order.getCrew().location = driver.location;

                    // Передаем профиль водителя для показа
                    postDriverProfile(driver);
                }
            }
            break;

            case 10: {
                ReplyEvent event = (ReplyEvent) ev;
                // The reply to an edit request opens OrderEditScreen on success, and returns
                // without reaching the base handler.
                if (event.requestId == editRequestId) {
                    host.resetProgress();

                    if (event.failed) {
                        EventBus.post(new AppEvent(9, event.errorMessage));
                    } else {
                        host.replaceTop(new OrderEditScreen(host, this, order), true);
                    }
                    return;
                } else if (event.requestId == cancelRequestId) {
                    // The cancel and photo replies go on to the base handler, unlike the edit
                    // reply above.
                    onCancelResponse(event);
                } else if (requestTypes.containsKey(event.requestId)) {
                    onRequestSucceeded(event);
                }
            } break;

            case 65:
                // The progress reset is followed by the result check, which normally shows
                // progress again.
                host.resetProgress();
                checkPaymentResult(((PaymentFinishedEvent) ev).getResult());
                break;
        }

        // Передаем сообщение в базовый класс
        super.handleMessage(ev);
    }

    /**
     * Moves the map to the crew only when a crew exists with a non-empty location. Otherwise the
     * no-position message is shown.
     */
    public void requestCrewPosition() {
        if (order.hasCrew() && !LatLon.isEmptyPoint(order.getCrew().location)) {
            crewPosition = order.getCrew().location;

            MoveMapEvent pe = new MoveMapEvent(crewPosition);
            EventBus.post(pe);
        }
        else {
            host.showMessageRes(R.string.error_on_active_order__no_crew_position);
        }
    }

    @Override
    public void deactivate() {
        // stopOrderTracker runs before the base deactivate.
        MaximaClientServiceProxy.getInstance().stopOrderTracker(order);
        super.deactivate();
    }

    public Order getOrder() {
        return order;
    }

    /**
     * The float is truncated, so 4.5 becomes 4. A rating of 0 sets allowScore, which makes
     * submitRating skip sending. The order is cached at once.
     */
    public void setOrderRating(float rating) {
        int ratingValue = Double.valueOf(rating).intValue();
        order.rating = ratingValue;
        order.setAllowScore(order.rating == 0);
        CacheManager.getInstance().updateOrder(order);
    }

    /**
     * @return Возвращает маркер выбранного водителя (может быть NULL)
     */
    public MapMarker getChosenDriver() {
        return chosenDriver;
    }

    public Vector<MapMarker> getDrivers() {
        return drivers;
    }

    public String getAuctionState() {
        // Case 16 copies auctionState straight from the update, which may leave it null. Callers
        // still always get "none" in that case.
        return auctionState == null ? "none" : auctionState;
    }

    public Vector<CancelReason> getOrderItems() {
        return orderItems;
    }

    public boolean isRatingSelected(int id) {
        // Only an id already added through addRating counts as selected.
        return selectedRatings != null && selectedRatings.contains(id);
    }

    boolean isActiveStatus(app.order.ui.OrderStatus status) {
        // Leave, Wait, Running and Stop count as active. Every other status, such as Created,
        // Complited or Canceled, counts as inactive.
        return status == app.order.ui.OrderStatus.Leave || status == app.order.ui.OrderStatus.Wait
                || status == app.order.ui.OrderStatus.Running || status == app.order.ui.OrderStatus.Stop;
    }

    /**
     * Builds a description such as "от A до B", with the destination part left out when the order
     * has no destination. It then sends newline-separated key=value params: phone plus use_gpay=1
     * for Google Pay, or phone plus the chosen card_id otherwise. The current time in milliseconds
     * serves as the payment request id.
     */
    public void startPayment(boolean useGooglePay) {
        host.showProgress();
        BillingInfo billingInfo = BillingRepository.getInstance().findBillingInfo(order.getKey(), null);
        if (billingInfo == null || StringUtils.isEmpty(billingInfo.serverKey)) {
            host.showMessageRes(R.string.error__no_server_connection);
            return;
        }
        billingToken = billingInfo.serverKey;

        StringBuilder sb = new StringBuilder();

        // Описание заказа
        sb.append("от ");
        sb.append(order.getFrom().getDescription(host.getContext()));
        if (order.getTo() != null) {
            sb.append(" до ");
            sb.append(order.getTo().getDescription(host.getContext()));
        }
        String paymentDescription = sb.toString();

        // Reset before the first attempt so each new payment gets the full three retries.
        retryCount = 0;
        String params = (useGooglePay) ?
                "\nphone=" + UserSession.getInstance().getPhone() + "\nuse_gpay=1" :
                "\nphone=" + UserSession.getInstance().getPhone() + "\ncard_id=" + UserSession.getInstance().getCardId();
        requestPayment(useGooglePay,
                billingInfo,
                System.currentTimeMillis(),
                order.getKey(),
                order.getCost(),
                params,
                paymentDescription
        );

    }

    /**
     * The id is stored before the request, so case 10 can match the route reply and open
     * OrderEditScreen.
     */
    public void requestOrderEdit(String progressText) {
        host.showProgress(progressText);
        editRequestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().requestOrderRoute(editRequestId, order.getKey());
    }
}
