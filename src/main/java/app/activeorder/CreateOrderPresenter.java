/*
 * Drives the step-by-step order-creation screen. It tracks the current OrderStep and a stack of
 * EditKind overlays, turns user actions, resume and back presses into step changes, and publishes
 * the screen to show through reload. Requests for tariffs, order options, card tariffs, pricing
 * and order creation go out through MaximaClientServiceProxy, each with a fresh id kept in a
 * field. handleMessage routes every ReplyEvent back by comparing its id with those fields, and
 * pendingSteps records which navigation should follow a tariff or options reply. Address, payment,
 * time and comment changes call resetPricing, and submitOrder builds the final Order through the
 * same buildOrderRequest path used for pricing.
 */
package app.activeorder;

import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.api.ApiUrls;
import geocoder.Geocoder;
import app.api.response.CardListResponse;
import app.api.response.OptionListResponse;
import app.api.response.OrderResponse;
import app.api.response.OrganizationResponse;
import app.api.response.ServerVersionResponse;
import app.api.response.TariffListResponse;
import app.api.response.TariffResponse;
import core.client.app.config.CacheManager;
import app.event.AppEvent;
import app.event.DialogEvent;
import app.event.EventBus;
import app.event.ReplyEvent;
import app.event.ShowScreenEvent;
import app.event.PermissionRequestEvent;
import app.event.PermissionResultEvent;
import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.payment.card.CardItem;
import app.payment.card.GooglePayCard;
import app.payment.card.NativeCard;
import app.payment.card.TinkoffCard;
import app.util.DoubleUtils;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.IdGenerator;
import lib.VersionCompareResult;
import common.CryptoHelper;
import app.util.StringUtils;
import lib.VersionUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;
import lib.task.DelayedTask;
import lib.task.TaskCallback;
import lib.task.TaskRunner;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.options.OptionGroup;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.price.PriceItem;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.app.service.ServiceOption;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import ru.tinkoff.utils.TinkoffSdkExtensionNew;

/**
 * Keeps two selected-tariff slots: tariffOption for ordinary payment and cardTariffOption for a
 * NativeCard payment source. setSelectedTariff and getSelectedTariff pick the slot by the current
 * paymentSource, so switching payment keeps each choice intact.
 */
public class CreateOrderPresenter extends BaseScreen {
    /**
     * year, month, day, hour and minute hold the scheduled time. month is stored zero-based as
     * Calendar expects, so initFromOrder subtracts 1, while buildOrderRequest, getTimeArray and
     * formatOrderTime add 1 back.
     */
    private int year;
    private int month;
    ServiceOption savedTariff;
    private int day;
    private int hour;
    private int minute;
    /**
     * Becomes true only when setTimeAndDate receives a nonzero year and day. While it is false,
     * getScheduledTime returns 0 instead of reading the date fields.
     */
    private boolean timeSet;
    /**
     * bonusAmount and rate are filled by pricing replies or by buildOrderRequest.
     * handleOrderResponse caches them with a created order when no price list is cached for it.
     */
    int bonusAmount;
    double rate;
    String orderComment;
    Vector<ServiceOption> tariffs;
    ServiceOption tariffOption;
    ServiceOption cardTariffOption;
    public boolean taxometerEnabled;
    public String description;
    public boolean fixPrice;
    private boolean autochangeExists;
    private boolean secondaryEnabled;
    public String secondaryAddress;
    public String secondaryNote;
    private boolean multiTariff;
    PriceList priceCalculator;
    public String defaultPrice;
    private String plan;
    /**
     * Key of the last options request, built from the billing origin and destination ids.
     * isOptionsLoaded compares it with the key for the current billing info, so options fetched
     * for another pair count as not loaded.
     */
    OrderKey pendingOptions;
    private boolean optionsLoaded;
    private boolean awaitingAddress;
    Order orderToCopy;
    /**
     * Set to InitOrderByOther while initFromOrder runs. The tariff-reply branch of handleMessage
     * checks it to decide whether to call applyInitOrder.
     */
    OrderInitMode initMode;
    private Vector<ItemRecord> options;
    private boolean priceNeeded;
    CardItem paymentSource;
    public Address mapAddress;
    public Address addressBackup;
    Address currentAddress;
    OptionGroup selectedTariffOption;
    /**
     * Compared with reply ids in handleMessage. resetPricing and the code-24 handler set it back
     * to 0, and replies with id 0 are ignored there.
     */
    private long timeoutStart = 0L;
    boolean showAddressHint = true;
    boolean allowAnyRegion = false;
    /**
     * Overlay edits pushed above currentStep. While it is non-empty, its last element decides
     * getScreenId, onBack pops one element, and onResume consumes it before any step logic runs.
     */
    public Vector<EditKind> editStack = new Vector<EditKind>();
    long startTime = 0L;
    /**
     * Each *RequestId field holds the id of the latest request of its kind. A reply whose id no
     * longer matches any of them falls through handleMessage without effect, which makes
     * superseded replies harmless.
     */
    long createRequestId = 0L;
    long pricingRequestId = 0L;
    long tariffRequestId = 0L;
    long cardTariffRequestId = 0L;
    /**
     * lastPricingTime is stamped on every pricing reply and pricingDone records whether that reply
     * succeeded. refreshPricing uses both to decide whether to delay the next pricing request.
     */
    long lastPricingTime = 0L;
    boolean pricingDone = false;
    /**
     * requestTime and lastRequestStamp both take the scheduled time of the last tariff request.
     * needsPricingRefresh compares them with the current scheduled time; the -1 start value cannot
     * equal getScheduledTime's 0, which forces the first refresh.
     */
    long requestTime = 0L;
    long lastRequestStamp = -1L;
    boolean priceReceived = false;
    long optionsRequestId = 0L;
    /**
     * Cached address-search type for fetchOrderAddresses. -2 means not yet resolved, and -1 means
     * searching returns empty results.
     */
    int addressSearchType = -2;
    /**
     * pendingCount counts geocoder sources not yet answered for the search whose id is in
     * activeRequestId. Tasks from an older search see a different activeRequestId and return
     * without touching the count.
     */
    int pendingCount = 0;
    long activeRequestId = 0L;
    /**
     * Navigation targets waiting for a tariff or options reply. addPendingStep keeps the entries
     * unique, and the reply handlers remove one entry to pick the single follow-up action.
     */
    Vector<TariffRequestType> pendingSteps = new Vector<TariffRequestType>();
    public int toAddressIndex = -1;
    public String mapAddressText = "";
    public String fromAddressText = "";
    public String fromAddressDetail = "";
    /**
     * Request codes of the last storage and location permission requests, matched against
     * PermissionResultEvent.requestCode in handleMessage.
     */
    int storageRequestCode = 0;
    int locationRequestCode = 0;
    /**
     * selectedTariffIndex is the chosen price index, with -1 meaning none. lastTariffId records
     * the tariff id that was current when the index was set, so buildOrderRequest can tell whether
     * the index still applies.
     */
    int selectedTariffIndex = -1;
    int lastTariffId = -1;
    /**
     * Set through setEditingSummary while a step is reopened from the summary. It makes onBack,
     * onResume and skipStep return to Summary instead of walking the normal sequence.
     */
    boolean editingFromSummary = false;
    boolean useBonus = true;
    boolean hasCustomComment = false;
    String customComment = "";
    /**
     * previousStep is the step that was current when proceedAfterAddressChange or an action
     * advanced the flow. getPreviousStep returns it for one step kind.
     */
    OrderStep currentStep;
    OrderStep previousStep;
    Vector<Address> additionalAddresses;
    /**
     * "-" is the placeholder for no entrance: buildOrderRequest sends an empty entrance both for
     * it and for an empty string.
     */
    private String entrance;

    /**
     * Starts on the map address step with no destinations. startTime is taken here and later
     * passed to createOrder with the order.
     */
    public CreateOrderPresenter(ScreenStack host, BaseScreen parent) {
        super(host, parent);
        screenMode = ScreenState.Main;
        previousStep = currentStep = OrderStep.AddrFromMap;
        additionalAddresses = null;
        entrance = "-";
        startTime = System.currentTimeMillis();
    }

    /**
     * With forceRefresh, the general tariff list is re-requested only if needsPricingRefresh says
     * it is stale. Otherwise, for a NativeCard, it fetches the card's tariffs when they are
     * missing or just posts the change event when they are already loaded. Any other payment
     * source without force does nothing.
     */
    private void refreshOrderPrice(boolean forceRefresh) {
        if (forceRefresh) {
            if (needsPricingRefresh()) {
                requestTariffs();
            }
        } else if (paymentSource instanceof NativeCard) {
            if (((NativeCard) paymentSource).getCard().getOptions() == null) {
                requestCardPricing(((NativeCard) paymentSource).getCard());
            } else {
                notifyOrderChanged(((NativeCard) paymentSource).getCard());
            }
        }
    }

    /**
     * Decides whether the chosen pickup point can be served before the flow moves on. In server
     * mode it uses cached billing info when present; otherwise it asks the server for the region
     * of the current address, and a valid answer is stored and then connection-checked. Outside
     * server mode it asks for the server version instead. proceedAfterAddressChange runs only when
     * these checks pass.
     */
    private void checkServiceAvailability() {
        if (AppSettings.serverMode) {
            BillingInfo billing = ServiceState.getInstance().getBillingInfo();
            if (billing == null) {
                Address address = getCurrentAddress();
                // Without an address or with an empty point, no request is made and the flow stays
                // on the current step.
                if (address != null && !LatLon.isEmptyPoint(address.getLocation())) {
                    host.showLoading(R.string.connecting_to_server_check);
                    ServerApi2.getInstance().requestRegion(IdGenerator.nextLongId(), AppSettings.apiUrl,
                            UserSession.getInstance().getUid(), address.getLocation(), new RequestCallback() {
                                @Override
                                public void onSuccess(long requestId, Object response) {
                                    host.resetProgress();
                                    OrganizationResponse resp = OrganizationResponse.parse(response);
                                    try {
                                        if (!resp.hasError()) {
                                            // A reply with a zero origin or destination id is
                                            // treated like an unsupported region.
                                            if (resp.originId != 0 && resp.destinationId != 0) {
                                                BillingInfo inf = new BillingInfo(resp.originId, resp.destinationId,
                                                        resp.address, resp.location, resp.radius,
                                                        System.currentTimeMillis(), resp.bonusFactor);
                                                inf.setSearchMode(resp.searchMode);
                                                inf.setAboutUrl(resp.aboutUrl);
                                                inf.setDriverUrl(resp.driverUrl);
                                                // The new billing entry is stored in the repository
                                                // before the connection check, so a later lookup can
                                                // find it even if that check fails.
                                                BillingRepository.getInstance().addBilling(inf);

                                                requestRegionConnection(inf);
                                                return;
                                            }
                                        }
                                        showRegionNotSupported();
                                    } catch (IllegalArgumentException e) {
                                        Logger.logException(e);
                                    }
                                }

                                @Override
                                public void onFailure(long requestId, String errorMessage, Object response) {
                                    host.resetProgress();
                                    showRegionNotSupported();
                                }
                            });
                }
            } else {
                requestRegionConnection(billing);
            }
        } else {
            // The version endpoint is built from a fixed byte array using the platform default
            // charset.
            String endpoint = new String(new byte[] { 49, 57, 51, 46, 49, 48, 54, 46, 57,
                    50, 46, 50, 50, 51, 58, 51, 52, 56, 56 });
            host.showProgress("");
            ServerApi2.getInstance().requestVersion(IdGenerator.nextLongId(), endpoint, AppSettings.apiUrl,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(long requestId, Object response) {
                            host.resetProgress();
                            try {
                                ServerVersionResponse resp = new ServerVersionResponse(
                                        ((HttpRequest) response).getResponse());
                                // A non-empty version whose comparison with "4.0" is anything
                                // other than Less shows a dialog and stops the flow; an empty
                                // version, or a Less result, proceeds.
                                if (!StringUtils.isEmpty(resp.version)
                                        && VersionUtils.compare("4.0", resp.version, 2) != VersionCompareResult.Less) {
                                    MaximaClientServiceProxy.getInstance()
                                            .submitPacket(new DialogEvent(
                                                    host.getContext().getString(R.string.error_privacy_policy),
                                                    R.drawable.attention,
                                                    "",
                                                    R.string.common_text_close));
                                } else {
                                    proceedAfterAddressChange();
                                }
                            } catch (Exception e) {
                                proceedAfterAddressChange();
                                Logger.logException(e);
                            }
                        }

                        @Override
                        public void onFailure(long requestId, String errorMessage, Object response) {
                            host.resetProgress();
                            proceedAfterAddressChange();
                        }
                    });
        }
    }

    // Called when no permission request is pending.
    private void noopHook() {
    }

    /**
     * Returns true when it has taken over navigation to the summary, so callers must not set the
     * step themselves. With the new flow and a tariff step enabled it declines and returns false.
     * Otherwise it either requests tariffs with GetTarrifsForSummaryStep pending, so the reply
     * calls goToSummaryStep, or goes there at once.
     */
    private boolean handleSummaryStep(OrderStep step) {
        if (step != OrderStep.Summary) {
            return false;
        }
        if (AppSettings.newOrderFlow && AppSettings.tariffStepEnabled) {
            return false;
        }
        host.showProgress();
        if (needsPricingRefresh()) {
            addPendingStep(TariffRequestType.GetTarrifsForSummaryStep);
            requestTariffs();
        } else {
            goToSummaryStep();
        }
        return true;
    }

    /**
     * Posts AppEvent(77) on the EventBus so listeners redraw after card pricing data changes.
     */
    private void notifyOrderChanged(CardRecord card) {
        EventBus.post(new AppEvent(77));
    }

    /**
     * Returns whether the step was pending. The reply handlers chain these calls so only the first
     * pending step found gets acted on.
     */
    private boolean removePendingStep(TariffRequestType step) {
        if (pendingSteps.contains(step)) {
            pendingSteps.remove(step);
            return true;
        }

        return false;
    }

    /**
     * Stores the price list under the order key; initFromOrder reads it back to restore
     * fixed-price state when an order is copied.
     */
    private void cachePriceList(OrderKey key, PriceList calculator) {
        CacheManager.getInstance().savePriceList(key, calculator);
    }

    private void cacheRouteInfo(OrderKey key, int kind, double rate) {
        CacheManager.getInstance().saveRouteInfo(key, kind, rate);
    }

    /**
     * Copies the selected tariff id into the first option group of kind "tariff", keeping the
     * options list consistent with the tariff choice. It does nothing until both options and a
     * tariff exist.
     */
    private void applyTariffToOptions() {
        ServiceOption tariff = getSelectedTariff();

        if (options != null && tariff != null) {
            for (int i = 0; i < options.size(); i++) {
                if (options.elementAt(i).getKind().equalsIgnoreCase("tariff")) {
                    OptionGroup group = (OptionGroup) options.elementAt(i);
                    group.selectedId = tariff.getId();
                    break;
                }
            }
        }
    }

    /**
     * The reverse of applyTariffToOptions: when the tariff group's selectedId differs from the
     * selected tariff, the selection follows the group. A selectedId of 0 falls back to
     * findActiveTariff; otherwise the tariff with the matching id is chosen, the last match
     * winning. Nothing changes when no tariff is selected yet.
     */
    private void syncSelectedTariff() {
        ServiceOption tariff = getSelectedTariff();

        if (options != null) {
            for (ItemRecord item : options) {
                if (item.getKind().equalsIgnoreCase("tariff")) {
                    if (tariff != null) {
                        OptionGroup group = (OptionGroup) item;
                        if (group.selectedId != tariff.getId()) {
                            int selectedId = group.selectedId;
                            if (selectedId == 0) {
                                setSelectedTariff(findActiveTariff());
                            } else {
                                Vector<ServiceOption> tariffs = getTariffsOrDefault();
                                for (final ServiceOption opt : tariffs) {
                                    if (opt.getId() == selectedId) {
                                        setSelectedTariff(opt);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Card tariffs are requested once per card. Once getOptions is set by handleCardResponse,
     * later calls only post the change event.
     */
    private void requestCardPricing(CardRecord card) {
        if (card.getOptions() == null) {
            cardTariffRequestId = IdGenerator.nextLongId();
            MaximaClientServiceProxy.getInstance().requestCorporateTariffs(cardTariffRequestId, card, getScheduledTime());
        } else {
            notifyOrderChanged(card);
        }
    }

    /**
     * Both time stamps take the same scheduled time, so needsPricingRefresh reports the list as
     * fresh until the scheduled time moves.
     */
    private void requestTariffs() {
        tariffRequestId = IdGenerator.nextLongId();
        lastRequestStamp = requestTime = getScheduledTime();
        MaximaClientServiceProxy.getInstance().requestTariffList(tariffRequestId, requestTime);
    }

    private void showRegionNotSupported() {
        host.showMessageRes(R.string.create_order__error__region_not_supported);
    }

    /**
     * Handles the reply to createOrder. On transport failure or a server error it returns to
     * Summary, clears progress and shows the message wrapped by formatCreateError. On success it
     * caches pricing data for the order and opens the order screen.
     */
    private void handleOrderResponse(ReplyEvent event) {
        String errorMessage;
        if (event.failed) {
            currentStep = OrderStep.Summary;
            reload();
            host.resetProgress();
            errorMessage = event.errorMessage;
        } else {
            OrderResponse resp = OrderResponse.fromObject(event.data);
            if (!resp.hasError()) {
                Order order = resp.order;
                // A fixed-price order with several price choices and bonuses enabled keeps its
                // whole price list; any other order keeps only the bonus amount and rate.
                if (AppSettings.isBonusesEnabled() && isFixPrice() && hasMultipleTariffs()) {
                    cachePriceList(order.getKey(), priceCalculator);
                } else {
                    cacheRouteInfo(order.getKey(), bonusAmount, rate);
                }

                onOrderCreated(order);
                host.resetProgress();
                return;
            }

            currentStep = OrderStep.Summary;
            reload();
            host.resetProgress();

            // Error code 1001 posts AppEvent(47) through the service instead of showing an error
            // message.
            if (resp.getErrorCode() == 1001) {
                MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(47));
                return;
            }
            errorMessage = resp.getErrorMessage();
        }

        host.showMessage(formatCreateError(errorMessage));
    }

    /**
     * Stores the card tariff list on the card only if the payment source is still a NativeCard
     * when the reply arrives. The return value reports whether the reply was usable, and a failed
     * request also clears progress.
     */
    private boolean handleCardResponse(ReplyEvent event) {
        try {
            if (event.failed) {
                host.showMessage(event.errorMessage);
                host.resetProgress();
                return false;
            }
            TariffListResponse resp = TariffListResponse.fromObject(event.data);
            if (resp.hasError()) {
                host.showMessage(resp.getErrorMessage());
                return false;
            }
            if (paymentSource != null && paymentSource instanceof NativeCard) {
                ((NativeCard) paymentSource).getCard().setPriceList(resp.tariffs);
                notifyOrderChanged(((NativeCard) paymentSource).getCard());
            }
            return true;
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Applies a pricing reply. Success copies plan, fixed-price and autochange flags, the optional
     * secondary texts and a new PriceList built from the allowed prices. Failure clears
     * pricingDone and shows a formatted error. Either way the summary redraws if it is showing.
     */
    private void handlePricingResponse(ReplyEvent event) {
        lastPricingTime = System.currentTimeMillis();
        if (event.failed) {
            pricingDone = false;
            String fmt = host.getContext().getString(R.string.create_order__error__on_get_pre_order_pricing);
            host.showMessage(String.format(fmt, event.errorMessage));
        } else {
            TariffResponse resp = TariffResponse.wrap(event.data);
            if (!resp.hasError()) {
                pricingDone = true;
                priceReceived = true;

                plan = resp.plan;
                taxometerEnabled = resp.taxometerEnabled;
                description = resp.autochangeInfo;
                fixPrice = resp.isFixPrice;
                autochangeExists = resp.autochangeExists;
                secondaryEnabled = resp.hasExtraPricing;

                if (secondaryEnabled) {
                    secondaryAddress = resp.taxometerDescription;
                    secondaryNote = resp.taxometerFeed;
                } else {
                    secondaryAddress = "";
                    secondaryNote = "";
                }

                multiTariff = resp.allowPricesEnabled;
                // The previous calculator is replaced, so any price selection made on it is
                // dropped.
                priceCalculator = new PriceList(resp.allowPrices);

                // Bonus data is applied only when pricing is enabled and billing info exists. With
                // useBonus off the calculator gets a zero balance, so no bonus discount is
                // offered.
                if (AppSettings.isPricingEnabled()) {
                    ServiceState state = MaximaClientServiceProxy.getInstance().getState();
                    BillingInfo info = state.getBillingInfo();

                    if (state != null && state.getBillingInfo() != null && info != null) {
                        rate = info.getRate();
                        if (isUseBonus()) {
                            priceCalculator.setBonuses(UserSession.getInstance().getBonusBalance(), resp.bonusKoeff);
                            bonusAmount = UserSession.getInstance().getBonusBalance();
                        } else {
                            priceCalculator.setBonuses(0, resp.bonusKoeff);
                            bonusAmount = 0;
                        }
                    }
                }

                defaultPrice = resp.defaultPrice;
            } else {
                pricingDone = false;
                String fmt = host.getContext().getString(R.string.create_order__error__on_get_pre_order_pricing);
                host.showMessage(String.format(fmt, resp.getErrorMessage()));
            }
        }

        // Only the summary shows pricing, so other steps are not redrawn.
        if (currentStep == OrderStep.Summary) {
            reload();
        }
    }

    /**
     * Builds the local-time instant from the stored fields with seconds set to 0. The millisecond
     * field keeps the value the calendar had when it was created, so two calls can differ by under
     * a second.
     */
    private final long getScheduledTimeMillis() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Replaces the general tariff list on success. A false return tells handleMessage to take the
     * retry path; only a transport failure clears progress here.
     */
    private boolean handleTariffsResponse(ReplyEvent event) {
        try {
            if (event.failed) {
                host.showMessage(event.errorMessage);
                host.resetProgress();
                return false;
            }
            TariffListResponse resp = TariffListResponse.fromObject(event.data);
            if (resp.hasError()) {
                host.showMessage(resp.getErrorMessage());
                return false;
            }
            tariffs = resp.tariffs;
            return true;
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Stores the options, re-applies the selected tariff to them and marks them loaded. Progress
     * is cleared on every path, and any Throwable is logged and counts as failure.
     */
    private boolean handleOptionsResponse(ReplyEvent event) {
        try {
            if (event.failed) {
                host.showMessage(event.errorMessage);
                host.resetProgress();
                return false;
            }
            OptionListResponse resp = OptionListResponse.fromObject(event.data);
            host.resetProgress();
            if (resp.hasError()) {
                host.showMessage(resp.getErrorMessage());
                return false;
            }
            options = resp.options;
            applyTariffToOptions();
            optionsLoaded = true;
            return true;
        } catch (Throwable e) {
            host.resetProgress();
            Logger.logThrowable(e);
            return false;
        }
    }

    /**
     * For a card with a nonzero tariff plan, looks through the card's tariffs; a card with plan id
     * 0, or with no tariffs loaded yet, gives null. For other payment it looks through the general
     * list. In both cases it returns the first option whose isDisabled() is true.
     */
    private ServiceOption findActiveTariff() {
        if (paymentSource instanceof NativeCard) {
            CardRecord card = ((NativeCard) paymentSource).getCard();
            if (card.getTariffPlanId() != 0) {
                if (card.getOptions() == null)
                    return null;
                for (ServiceOption opt : card.getOptions()) {
                    if (opt.isDisabled())
                        return opt;
                }
            }
            return null;
        } else {
            for (ServiceOption opt : tariffs) {
                if (opt.isDisabled())
                    return opt;
            }
        }

        return null;
    }

    /**
     * An empty server key stops with a message. Only in server mode is a check sent, and only its
     * success continues the flow through proceedAfterAddressChange.
     */
    private void requestRegionConnection(BillingInfo info) {
        if (StringUtils.isEmpty(info.serverKey)) {
            host.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);
            return;
        }
        if (AppSettings.serverMode) {
            host.showLoading(R.string.connecting_to_server_check);
            ServerApi2.getInstance().sendServerCheck(IdGenerator.nextLongId(), info.serverKey,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(long requestId, Object response) {
                            host.resetProgress();
                            proceedAfterAddressChange();
                        }

                        @Override
                        public void onFailure(long requestId, String errorMessage, Object response) {
                            host.resetProgress();
                            host.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);
                        }
                    });
        }
    }

    /**
     * Returns false when both location permissions already equal PackageManager.PERMISSION_GRANTED
     * (0). Otherwise it posts a request with a new code and returns true; the result arrives as
     * event code 49 in handleMessage.
     */
    private boolean requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(host.getContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0
                && ContextCompat.checkSelfPermission(host.getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            return false;
        }
        locationRequestCode = IdGenerator.nextIntId();
        MaximaClientServiceProxy.getInstance()
                .submitPacket(new PermissionRequestEvent(locationRequestCode,
                        new String[] { "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_WIFI_STATE" },
                        host.getContext().getString(R.string.request_permission_for__location),
                        new String[] { "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION" }));
        return true;
    }

    /**
     * Returns true when a storage permission request was posted. Its result in handleMessage then
     * triggers the location request.
     */
    private boolean requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(host.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            storageRequestCode = IdGenerator.nextIntId();
            MaximaClientServiceProxy.getInstance()
                    .submitPacket(new PermissionRequestEvent(storageRequestCode,
                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                            host.getContext().getString(R.string.request_permission_for__map),
                            new String[0]));
            return true;
        }
        return false;
    }

    /**
     * Each goTo helper clears progress and removes its own pending step, so a later tariff or
     * options reply does not navigate a second time.
     */
    private void goToPreferencesStep() {
        host.resetProgress();
        if (pendingSteps.contains(TariffRequestType.GetPreferencesForCreateOrderStep)) {
            pendingSteps.remove(TariffRequestType.GetPreferencesForCreateOrderStep);
        }

        currentStep = OrderStep.Preferences;
        reload();
    }

    private void goToEditPreferencesStep() {
        host.resetProgress();
        if (pendingSteps.contains(TariffRequestType.GetPreferencesForEditCreateOrderStep)) {
            pendingSteps.remove(TariffRequestType.GetPreferencesForEditCreateOrderStep);
        }

        currentStep = OrderStep.Options;
        reload();
    }

    private void goToTariffSelector() {
        host.resetProgress();
        if (pendingSteps.contains(TariffRequestType.GetTarrifsForCreateOrderStep)) {
            pendingSteps.remove(TariffRequestType.GetTarrifsForCreateOrderStep);
        }

        currentStep = OrderStep.TariffSelector;
        reload();
    }

    private void goToEditSummary() {
        host.resetProgress();
        if (pendingSteps.contains(TariffRequestType.GetTarrifsForEditingOrder))
            pendingSteps.remove(TariffRequestType.GetTarrifsForEditingOrder);
        // The result is not stored here; the call only reads the current tariff data.
        findActiveTariff();
        currentStep = OrderStep.Summary;
        reload();
    }

    /**
     * When an active tariff exists, it is applied and the flow moves on to Preferences, UserPrice
     * or Summary as nextStep decides, with Preferences going through goToPreferences so options
     * are loaded first. Without one the flow lands on Summary.
     */
    private void goToSummaryStep() {
        host.resetProgress();
        if (pendingSteps.contains(TariffRequestType.GetTarrifsForSummaryStep)) {
            pendingSteps.remove(TariffRequestType.GetTarrifsForSummaryStep);
        }

        ServiceOption tariff = findActiveTariff();

        if (tariff != null) {
            applyTariff(tariff);
            currentStep = nextStep(OrderStep.Preferences);

            if (currentStep == OrderStep.Preferences) {
                goToPreferences();
                return;
            }
        } else {
            currentStep = OrderStep.Summary;
        }

        reload();
    }

    /**
     * 0 means no time set; every caller passes this value on as the requested time.
     */
    private final long getScheduledTime() {
        if (!timeSet)
            return 0;
        else
            return getScheduledTimeMillis();
    }

    // The step switches below use the declaration order of OrderStep.
    private OrderStep nextStepFromType(OrderStep type) {
        int index = type.ordinal();
        // Ordinals not listed give Unknown, which callers store as currentStep.
        switch (index) {
        case 7:
            return OrderStep.Summary;
        case 8:
            return OrderStep.Summary;
        case 1:
        case 2:
            return nextStep(OrderStep.AddrFromConfirm);
        case 3:
            return OrderStep.AddrToSelector;
        case 5:
            return OrderStep.Summary;
        case 4:
            return OrderStep.Summary;
        case 6:
            return OrderStep.AddrToList;
        default:
            return OrderStep.Unknown;
        }
    }

    /**
     * Pricing uses buildOrderRequest(true), so a valid tariff index is sent in place of computed
     * prices. The reply is matched through pricingRequestId.
     */
    private void sendPricingRequest() {
        pricingRequestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().requestOrderCost(pricingRequestId, buildOrderRequest(true), getOptions());
    }

    /**
     * Uses loaded options when they match the current billing key; otherwise it loads them with a
     * pending step, so the options reply in handleMessage opens Preferences.
     */
    private void goToPreferences() {
        if (isOptionsLoaded(null)) {
            goToPreferencesStep();
        } else {
            host.showProgress("");
            addPendingStep(TariffRequestType.GetPreferencesForCreateOrderStep);
            loadOrderOptions();
        }
    }

    /**
     * When tariffs are stale, ensurePricing sends the request and returns false; the pending step
     * then makes the tariff reply call goToTariffSelector.
     */
    private void goToTariffStep() {
        host.showProgress("");
        addPendingStep(TariffRequestType.GetTarrifsForCreateOrderStep);
        if (ensurePricing()) {
            goToTariffSelector();
        }
    }

    private void applyInitOrder() {
        initFromOrder(orderToCopy);
    }

    /**
     * The order type sent with an options request is the card's tariff plan id, or 0 for any other
     * payment.
     */
    private int getOrderType() {
        if (paymentSource instanceof NativeCard) {
            NativeCard card = (NativeCard) paymentSource;
            return card.getCard().getTariffPlanId();
        }

        return 0;
    }

    /**
     * Continues after a pickup address passed the availability checks. A disallowed region shows a
     * message and, outside server mode, stops updates. Otherwise it records the current step as
     * previousStep and moves to the step nextStepFromType suggests, routing TariffSelector and
     * Summary through the helpers that fetch tariffs first.
     */
    private void proceedAfterAddressChange() {
        if (!AppSettings.regionAllowed) {
            ScreenStack.getInstance().showMessageRes(R.string.new_order__step__addr_from__to__addr_to);
            if (!AppSettings.serverMode)
                MaximaClientServiceProxy.getInstance().stopUpdates();
        } else {
            OrderStep suggested = nextStepFromType(previousStep = currentStep);
            if (suggested == OrderStep.TariffSelector) {
                currentStep = suggested;
                goToTariffStep();
            } else {
                if (handleSummaryStep(suggested)) {
                    resetPricing();
                    return;
                }
                currentStep = suggested;
                reload();
            }
        }
    }

    /**
     * For a card this never returns null and gives an empty vector until card tariffs load. For
     * other payment it returns tariffs as it is, which is null before the first tariff reply.
     */
    private Vector<ServiceOption> getTariffsOrDefault() {
        if (paymentSource instanceof NativeCard) {
            Vector<ServiceOption> cardOptions = ((NativeCard) paymentSource).getCard().getOptions();
            return cardOptions == null ? new Vector<ServiceOption>() : cardOptions;
        }

        return tariffs;
    }

    private void addPendingStep(TariffRequestType type) {
        if (!pendingSteps.contains(type))
            pendingSteps.add(type);
    }

    protected boolean hasSelectedTariff() {
        return getSelectedTariff() != null;
    }

    public void setSelectedTariffOption(OptionGroup group) {
        selectedTariffOption = group;
        currentStep = OrderStep.List;
        host.reloadScreen(this);
    }

    /**
     * Prefills the flow from an existing order and jumps to Summary. The first route element
     * becomes the pickup address, and the rest become the destinations.
     */
    public void initFromOrder(final Order order) {
        currentStep = OrderStep.Summary;
        initMode = OrderInitMode.InitOrderByOther;
        orderComment = order.comment;
        entrance = (currentAddress = order.getFrom()).entrance;
        additionalAddresses = new Vector<Address>() {
            {
                addAll(order.getRoute());
            }
        };
        // The copied route still contains the pickup address at index 0, which is already held in
        // currentAddress.
        additionalAddresses.remove(0);
        year = order.year;
        // The order keeps a one-based month while Calendar uses zero-based months: an order month
        // of 3 is stored as 2.
        month = order.month - 1;
        day = order.day;
        hour = order.hour;
        minute = order.minute;
        timeSet = order.isSpecifiedTime;
        setPriceNeeded(order.isPriceNeeded());

        // A cached price list restores the fixed-price state without a new pricing request; more
        // than one item marks the order as multi-tariff.
        PriceList calculator = CacheManager.getInstance().getPriceList(order.getKey());
        priceCalculator = calculator;

        if (calculator != null) {
            multiTariff = calculator.getItems().size() > 1;
            priceReceived = true;
            fixPrice = true;
            autochangeExists = true;
        }

        initMode = OrderInitMode.None;
        host.resetProgress();

        Address address = currentAddress;
        // Billing info is requested for the pickup point so later options and pricing requests
        // have a region.
        MaximaClientServiceProxy.getInstance().requestBillingInfo(new LatLon(address.lat, address.lon));
        host.reloadScreen(this);
    }

    /**
     * Any entrance change invalidates the current price.
     */
    public void setEntrance(String entrance) {
        this.entrance = entrance;
        resetPricing();
    }

    /**
     * Reports whether an address edit moved the point. A null on exactly one side counts as
     * changed, and the same object never does. Otherwise a change between empty and non-empty
     * coordinates, or any exact difference in latitude or longitude, counts. For example, two
     * objects both at the same coordinates give false even if their names differ.
     */
    protected boolean isAddressChanged(Address oldAddr, Address currentAddr) {
        boolean result = false;

        if (oldAddr == null && currentAddr != null) {
            result = true;
        } else if (oldAddr != null && currentAddr == null) {
            result = true;
        } else if (oldAddr != currentAddr) {
            if (AddressUtils.isEmptyCoords(oldAddr.lat, oldAddr.lon)
                    && !AddressUtils.isEmptyCoords(currentAddr.lat, currentAddr.lon)) {
                result = true;
            } else if (!AddressUtils.isEmptyCoords(oldAddr.lat, oldAddr.lon)
                    && AddressUtils.isEmptyCoords(currentAddr.lat, currentAddr.lon)) {
                result = true;
            } else if (oldAddr.lat != currentAddr.lat || oldAddr.lon != currentAddr.lon) {
                result = true;
            }
        }

        return result;
    }

    public void setShowAddressHint(boolean showHint) {
        showAddressHint = showHint;
    }

    public void onAddressChanged(int index, Address address) {
    }

    /**
     * A null or empty comment turns the custom comment off; buildOrderRequest sends it only for
     * Google Pay payment.
     */
    public void setCustomComment(String comment) {
        hasCustomComment = !StringUtils.isEmpty(comment);
        customComment = comment;
    }

    /**
     * The editing counterpart of handleSummaryStep: it refreshes stale tariffs with
     * GetTarrifsForEditingOrder pending, or goes straight to goToEditSummary.
     */
    protected void resumeEditing() {
        host.showProgress();
        if (needsPricingRefresh()) {
            addPendingStep(TariffRequestType.GetTarrifsForEditingOrder);
            requestTariffs();
        } else {
            goToEditSummary();
        }
    }

    public boolean hasMultipleTariffs() {
        return multiTariff;
    }

    public void setAllowAnyRegion(boolean value) {
        allowAnyRegion = value;
    }

    /**
     * In server mode an order with destinations cannot be sent before a price arrives. Otherwise
     * every route address is added to the favorites, billing info is saved to the default shared
     * preferences, and the order is sent with a new createRequestId; the reply is handled by
     * handleOrderResponse.
     */
    public void submitOrder() {
        if (AppSettings.serverMode && !priceReceived) {
            Vector<Address> addressList = additionalAddresses;
            if (addressList != null && addressList.size() > 0) {
                host.showMessageRes(R.string.sys_create_order__pricing_in_process);
                return;
            }
        }

        host.showLoading(R.string.create_order__create_in_progress_title);
        try {
            Vector<Address> routeList = getAllAddresses();
            if (routeList != null && routeList.size() > 0) {
                for (Address item : routeList) {
                    MaximaClientServiceProxy.getInstance().addFavoriteAddress(item.id, item.name, item.fullName,
                            item.type, item.lat, item.lon, item.nameMode);
                }
            }
        } catch (Exception e) {
            // A failure while saving favorites is only logged and creation continues; the order is
            // abandoned only if logging itself throws.
            try {
                Logger.logError("Ошибка при сохранении адресов в историю", e);
            } catch (Exception logFailure) {
                Logger.logException(logFailure);
                host.resetProgress();
                host.showMessage(logFailure.getMessage());
                return;
            }
        }

        try {
            BillingRepository.getInstance().saveToPreferences(
                    PreferenceManager.getDefaultSharedPreferences(host.getContext()),
                    MaximaClientServiceProxy.getInstance().getState().getBillingInfo());

            Order order = buildOrder();
            createRequestId = IdGenerator.nextLongId();
            MaximaClientServiceProxy.getInstance().createOrder(createRequestId, order, startTime);
        } catch (Exception ex) {
            Logger.logException(ex);
            host.resetProgress();
            host.showMessage(ex.getMessage());
        }
    }

    public boolean hasAutochange() {
        return autochangeExists;
    }

    /**
     * Marks only the given price item as selected; the calculator must already exist, which holds
     * after a successful pricing reply.
     */
    public void setCalcValue(int calcSelection) {
        priceCalculator.selectOnly(calcSelection);
    }

    public boolean isAddressHintShown() {
        return showAddressHint;
    }

    public void setPriceNeeded(boolean priceNeeded) {
        this.priceNeeded = priceNeeded;
    }

    /**
     * Opens the map overlay; setMapAddress removes it, and onResume applies the picked address.
     */
    public void startMapEdit(String address) {
        mapAddressText = address;
        editStack.add(EditKind.editAddrFromMap);
        host.reloadScreen(this);
    }

    public boolean isFixPrice() {
        return fixPrice;
    }

    public void setAdditionalAddresses(Vector<Address> list) {
        additionalAddresses = list;
        resetPricing();
    }

    /**
     * Same pattern as goToPreferences, but the pending step makes the options reply open the
     * Options step instead.
     */
    public void editPreferences() {
        if (isOptionsLoaded(null)) {
            goToEditPreferencesStep();
        } else {
            host.showProgress("");
            addPendingStep(TariffRequestType.GetPreferencesForEditCreateOrderStep);
            loadOrderOptions();
        }
    }

    /**
     * True while the top overlay is one of the three pickup-address edits.
     */
    public boolean isEditingFromAddress() {
        Vector<EditKind> tmp = editStack;
        if (tmp != null && tmp.size() > 0) {
            return editStack.lastElement() == EditKind.editAddrFrom
                    || editStack.lastElement() == EditKind.editAddrFromConfirm
                    || editStack.lastElement() == EditKind.editAddrFromMap;
        }
        return false;
    }

    void setSelectedTariff(ServiceOption tariff) {
        if (paymentSource instanceof NativeCard) {
            cardTariffOption = tariff;
        } else {
            tariffOption = tariff;
        }
    }

    /**
     * With destinations already set the list is shown; otherwise the selector for the first
     * destination.
     */
    public void goToAddressTo() {
        currentStep = (additionalAddresses != null && additionalAddresses.size() != 0) ? OrderStep.AddrToList
                : OrderStep.AddrToSelector;
        host.reloadScreen(this);
    }

    public boolean isEditingToAddress() {
        Vector<EditKind> tmp = editStack;
        if (tmp != null && tmp.size() > 0) {
            return editStack.lastElement() == EditKind.editAddrTo;
        }
        return false;
    }

    public void setCurrentStep(OrderStep step) {
        currentStep = step;
    }

    /**
     * Saves the current pickup address as addressBackup and copies its comment and entrance into
     * the editable texts. A later confirm edit writes these back in onResume, so the address must
     * not be null here.
     */
    public void startEditFromAddressStep() {
        Address address = currentAddress;
        fromAddressText = address.comment;
        fromAddressDetail = address.entrance;
        addressBackup = address;
        editStack.add(EditKind.editAddrFrom);
        host.reloadScreen(this);
    }

    public void setUseBonus(boolean value) {
        useBonus = value;
    }

    public void startEditToAddress(int index) {
        toAddressIndex = index;
        editStack.add(EditKind.editAddrTo);
        host.reloadScreen(this);
    }

    public boolean getIsCustomCommentAllowed() {
        return hasCustomComment;
    }

    /**
     * pricing is reset only when the index actually changes. lastTariffId stores the tariff id,
     * not an index, so buildOrderRequest can check that the index still matches the tariff; -1
     * means none.
     */
    public void setTariffIdx(int selected) {
        if (selectedTariffIndex != selected) {
            resetPricing();
        }

        selectedTariffIndex = selected;
        if (selected != -1) {
            ServiceOption option = getSelectedTariff();
            if (option != null) {
                lastTariffId = option.getId();
                return;
            }
        }
        lastTariffId = -1;
    }

    /**
     * Collects the payment methods to offer, in order: a Google Pay entry when enabled, then the
     * enabled native cards, then bank cards. Which bank-card source is used depends on
     * AppSettings.paymentType.
     */
    public CardItem[] getPaymentMethods() throws IOException, UnsupportedEncodingException,
            ProtocolException {
        Vector<CardItem> result = new Vector<CardItem>();
        CardItem[] tmpArray = new CardItem[0];

        if (AppSettings.googlePayEnabled) {
            result.add(new GooglePayCard());
        }

        if (AppSettings.nativeCards != null) {
            for (int i = 0; i < AppSettings.nativeCards.size(); i++) {
                if (AppSettings.nativeCards.elementAt(i).isEnabled()) {
                    result.add(new NativeCard(AppSettings.nativeCards.elementAt(i)));
                }
            }
        }

        if (AppSettings.paymentCardsAllowed) {
            int mode = AppSettings.paymentType;
            // Mode 0 reads cards from the acquiring SDK and keeps only ACTIVE ones; any error is
            // logged and the list is returned without them.
            if (mode == 0) {
                try {
                    Card[] list = TinkoffSdkExtensionNew.Companion
                            .getCards(UserSession.getInstance().getUid());
                    if (list != null && list.length > 0) {
                        for (Card card : list) {
                            if (card.getStatus() == CardStatus.ACTIVE) {
                                result.add(new TinkoffCard(card));
                            }
                        }
                    }
                } catch (AcquiringSdkException ex) {
                    Logger.logException(ex);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else if (mode == 1) {
                // Mode 1 posts a signed, encrypted request for the user's phone number, runs it
                // within this call through HttpClient.execute and parses the stored response. An
                // error reply shows a message, but any cards it still carries are added.
                HttpRequest conn = new HttpRequest(0L, ApiUrls.cardsUrl(AppSettings.apiUrl), null);
                conn.type = 1;
                conn.shortTimeout = false;
                conn.encrypted = true;
                conn.postData = CryptoHelper.getInstance().sign(ServerApi2.getBaseUrl() + "phone="
                        + UserSession.getInstance().getPhone(), AppSettings.defaultServerKey, AppSettings.appSecret);
                conn.storeResponse(HttpClient.execute(conn));

                CardListResponse resp = CardListResponse.fromObject(conn);
                if (resp.hasError()) {
                    host.showMessage(host.getContext().getString(
                            R.string.bank_cards__get_card_list_error__prefix)
                            + resp.getErrorMessage());
                }

                Vector<CardItem> list = resp.getCards();

                if (list != null) {
                    result.addAll(list);
                }
            }
        }

        return result.toArray(tmpArray);
    }

    /**
     * With a null key, compares against the key for the current billing info, and returns false
     * when there is none. Options count as loaded only if the last request used the same key and
     * its reply succeeded.
     */
    boolean isOptionsLoaded(OrderKey key) {
        if (key == null) {
            BillingInfo billing = MaximaClientServiceProxy.getInstance().getState().getBillingInfo();

            if (billing == null)
                return false;

            key = new OrderKey(billing.originId, billing.destinationId, 0);
        }

        return pendingOptions != null && pendingOptions.sameAs(key) && optionsLoaded;
    }

    public void fetchOrderAddresses(final long requestId, String query,
            final Geocoder.ResultListener listener) {
        BillingInfo billing = getServerAddress();

        // The address search type is worked out only on the first search and then cached in
        // addressSearchType. The value -2 means "not yet resolved".
        if (addressSearchType == -2) {
            int type;
            if (AppSettings.serverMode && billing != null) {
                type = billing.getSearchMode();
            } else {
                int setting = AppSettings.readIntSetting(host.getContext(), AppSettings.addressSearchModeKey, 0);

                if (AppSettings.newOrderFlow) {
                    int forced = AppSettings.addrSearchMode;
                    // A forced value of -1000 leaves the stored setting in effect.
                    if (forced != -1000)
                        setting = forced;
                }

                // Convert the setting into the server's code
                type = setting == 0 ? 1 : setting == 1 ? 3 : setting == 2 ? 4 : setting == -1 ? -1 : 0;
            }
            // For example, a stored setting of 1 becomes type 3, while any value outside 0, 1, 2
            // and -1 becomes 0.
            addressSearchType = type;
        }

        int searchType = addressSearchType;
        // Type -1 means no search; the listener gets an empty, final result at once.
        if (searchType == -1) {
            listener.onResults(requestId, new Vector<app.ui.adapter.Address>(), true);
            return;
        }

        final Geocoder geocoder = Geocoder.getForType(searchType, billing);
        // The listener may be called several times per search, once for each source, and only the
        // last call passes done as true. For example, with two sources where the first URL is
        // empty, the first call gives done false and the task for the second gives done true.
        int countToExecute = pendingCount = geocoder.getSourceCount();
        activeRequestId = requestId;

        for (int j = 0; j < countToExecute; j++) {
            String url = geocoder.buildUrlAt(j, query, AppSettings.yandexGeocoderKey, getDefaultLocation(), "");

            // A source with no URL is answered right away with an empty result and no task is
            // scheduled for it.
            if (StringUtils.isEmpty(url)) {
                pendingCount--;
                listener.onResults(requestId, new Vector<app.ui.adapter.Address>(), pendingCount == 0);
            } else {
                final HttpRequest request = new HttpRequest(0L, url, null);
                request.encrypted = geocoder.encrypted;
                final int index = j;

                TaskRunner.getInstance().schedule(new TaskCallback() {
                    boolean alive = true;

                    @Override
                    public void cancel() {
                        alive = false;
                    }

                    @Override
                    public boolean isAlive() {
                        return alive;
                    }

                    @Override
                    public void run() {
                        // A newer search changed activeRequestId, so this task neither decrements
                        // the count nor reports.
                        if (activeRequestId != requestId) {
                            return;
                        }

                        // The count is decremented before the HTTP call, so the last task to start
                        // reports done even if an earlier one is still running.
                        pendingCount--;
                        boolean done = (pendingCount == 0);

                        try {
                            String body = HttpClient.execute(request);
                            Vector<app.ui.adapter.Address> results = new Vector<app.ui.adapter.Address>();
                            geocoder.searchAt(index, body, results);
                            // Errors in the request or parsing still report an empty result, so
                            // done is delivered even on failure.
                            listener.onResults(requestId, results, done);
                        } catch (Exception ex) {
                            listener.onResults(requestId, new Vector<app.ui.adapter.Address>(), done);
                        }
                    }

                    @Override
                    public int getPriority() {
                        return 0;
                    }

                    @Override
                    public boolean isEnabled() {
                        return alive;
                    }

                    @Override
                    public boolean isDisposed() {
                        return !alive;
                    }
                }, false, false);
            }
        }

        TaskRunner.getInstance().start();
    }

    /**
     * Tariffs need re-fetching when the list for the current payment kind is missing or empty, or
     * when the scheduled time moved away from the one last requested. For example, after a request
     * with no time set both stamps are 0; picking a time later makes the scheduled time differ by
     * far more than 1000 ms, so this returns true.
     */
    boolean needsPricingRefresh() {
        long scheduledTime = getScheduledTime();

        if (paymentSource instanceof NativeCard) {
            Vector<ServiceOption> options = ((NativeCard) paymentSource).getCard().getOptions();
            if (options == null || options.size() == 0) {
                return true;
            }

            if (Math.abs(requestTime - scheduledTime) > 1000) {
                return true;
            }

            if (scheduledTime != lastRequestStamp) {
                return true;
            }
        } else {
            Vector<ServiceOption> options = tariffs;
            if (options == null || options.size() == 0) {
                return true;
            }

            if (Math.abs(requestTime - scheduledTime) > 1000) {
                return true;
            }

            if (scheduledTime != lastRequestStamp) {
                return true;
            }
        }

        return false;
    }

    public Address getCurrentAddress() {
        return currentAddress;
    }

    public boolean isPriceNeeded() {
        return priceNeeded;
    }

    protected void onOrderCreated(Order order) {
        MaximaClientServiceProxy.getInstance().onOrderCreated(order);
        host.showOrderScreen(order);
    }

    public String getDescription() {
        return description;
    }

    public boolean isPriceReceived() {
        return priceReceived;
    }

    public CardItem getPaymentSource() {
        return paymentSource;
    }

    public boolean isTimeSet() {
        return timeSet;
    }

    public String getPaymentSourceName() {
        CardItem source = paymentSource;
        return source == null ? "" : source.getPan();
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    /**
     * hasTariffForPreferences and hasTariffForUserPrice read the selected tariff's flags that make
     * nextStep and skipStep include the Preferences and UserPrice steps.
     */
    protected boolean hasTariffForPreferences() {
        ServiceOption option = getSelectedTariff();
        if (option != null) {
            return option.selected;
        }
        return false;
    }

    protected String formatCreateError(String errorMessage) {
        return String.format(host.getContext().getString(R.string.create_order__error__on_create_order),
                errorMessage);
    }

    protected boolean hasTariffForUserPrice() {
        ServiceOption option = getSelectedTariff();
        if (option != null) {
            return option.primary;
        }
        return false;
    }

    /**
     * Prefers the billing info already held by the service state. Otherwise it looks up a stored
     * entry by the pickup point, or by the default location when there is no usable pickup point.
     */
    public BillingInfo getServerAddress() {
        BillingInfo billing = ServiceState.getInstance().getBillingInfo();
        if (billing != null) {
            return billing;
        }
        Address address = currentAddress;
        BillingRepository repository;
        LatLon point;
        if (address != null && !LatLon.isEmptyPoint(address.getLocation())) {
            repository = BillingRepository.getInstance();
            point = currentAddress.getLocation();
        } else {
            repository = BillingRepository.getInstance();
            point = getDefaultLocation();
        }
        return repository.findByPoint(point);
    }

    /**
     * Without billing info no request is sent: the progress the callers showed is hidden and the
     * missing server reported, and optionsLoaded keeps its value. pendingOptions records the key
     * that isOptionsLoaded will check.
     */
    void loadOrderOptions() {
        BillingInfo billing = MaximaClientServiceProxy.getInstance().getState().getBillingInfo();

        if (billing != null) {
            OrderKey checkKey = new OrderKey(billing.originId, billing.destinationId, 0);
            host.showLoading(R.string.loading_order_options);

            // The key and the loaded flag are reset before sending, so isOptionsLoaded stays false
            // until handleOptionsResponse succeeds for this key.
            pendingOptions = checkKey;
            optionsLoaded = false;
            optionsRequestId = IdGenerator.nextLongId();
            MaximaClientServiceProxy.getInstance().requestTariffs(optionsRequestId, billing,
                    getOrderType());
        } else {
            host.resetProgress();
            host.showMessageRes(R.string.error_server_not_set);
        }
    }

    public String getPlan() {
        return plan;
    }

    Order buildOrder() {
        return buildOrderRequest(false);
    }

    /**
     * Builds the Order sent both for pricing, with recalculation true, and for creation, with
     * recalculation false. The route is the pickup address followed by the destinations. Tariff,
     * payment, selected options, prices and bonus use, and the notify flag are then filled from
     * the current state.
     */
    Order buildOrderRequest(boolean recalculation) {
        Order order = createOrderObject();
        order.comment = orderComment;

        Vector<Address> addrList = getAllAddresses();
        if (addrList != null && addrList.size() > 0) {
            // The first route element is currentAddress itself, so this also sets the entrance on
            // the presenter's pickup address.
            if (!StringUtils.isEmpty(entrance) && !"-".equalsIgnoreCase(entrance)) {
                addrList.elementAt(0).entrance = entrance;
            } else {
                addrList.elementAt(0).entrance = "";
            }
        }

        order.setRoute(addrList);
        order.setDate(year, month + 1, day);
        order.setTime(hour, minute);

        // A set time marks the order both preliminary and time-specified.
        order.isPreliminary = order.isSpecifiedTime = timeSet;

        ServiceOption selectedTariff = getSelectedTariff();
        if (selectedTariff != null) {
            order.tariffId = selectedTariff.getId();
        } else if (paymentSource instanceof NativeCard && findActiveTariff() != null) {
            order.tariffId = findActiveTariff().getId();
        }

        if (paymentSource instanceof NativeCard) {
            CardRecord card = ((NativeCard) paymentSource).getCard();
            order.tariffPlanId = card.getTariffPlanId();
            order.legalId = card.getLegalId();
            // A card order never asks for a price; Google Pay with a custom comment sends the
            // comment; any other payment sends the priceNeeded flag.
            order.setPriceNeeded(false);
        } else if (paymentSource instanceof GooglePayCard && getIsCustomCommentAllowed()) {
            order.useCustomComment = true;
            order.customComment = customComment;
        } else {
            order.setPriceNeeded(isPriceNeeded());
        }

        Vector<ItemRecord> optionValues = new Vector<ItemRecord>();
        Vector<ItemRecord> options = getOptions();

        if (options != null) {
            for (ItemRecord item : options) {
                if (item.isSelected())
                    optionValues.add(item);
            }

            order.setOptions(optionValues);
        }

        // The tariff index applies only while it belongs to the current tariff. For example,
        // tariffId 5 with lastTariffId 5 uses the index, tariffId 5 with lastTariffId 7 gives -1,
        // and both at -1 or 0 also use the index.
        int indexToUse = -1;

        if (order.tariffId > 0 && lastTariffId > 0 && order.tariffId == lastTariffId
                || (order.tariffId <= 0 && lastTariffId <= 0)) {
            indexToUse = selectedTariffIndex;
        }

        // For a pricing request with a valid index, the index itself goes through setPrices with
        // no bonus and the price list is not consulted.
        if (recalculation && indexToUse >= 0) {
            order.setPrices(indexToUse, indexToUse, indexToUse, false, 0, 0.0);
        } else if (AppSettings.isBonusesEnabled() && priceCalculator != null &&
                priceCalculator.getItems().size() > 0) {

            // With an extra price choice, the selected item is priced. Bonuses are spent only when
            // pricing is enabled, and the default item's undiscounted price is sent alongside.
            if (priceCalculator.hasExtraSelection()) {
                PriceItem selected = priceCalculator.findSelected();
                PriceItem standard = priceCalculator.findDefault();

                if (selected != null && standard != null) {
                    int appliedBonuses;

                    if (AppSettings.isPricingEnabled()) {
                        appliedBonuses = priceCalculator.bonusToSpend(selected.getValue());
                    } else {
                        appliedBonuses = 0;
                    }

                    // The actual price is the selected value discounted by the money value of the
                    // bonuses spent on it.
                    double actual = selected.discounted(priceCalculator.bonusFor(appliedBonuses));
                    double standardPrice = selected.getValue();
                    double standardDiscounted = standard.discounted(0.0);
                    boolean bonusApplied = priceCalculator.hasBonuses();
                    double bonusValue = priceCalculator.bonusFor(appliedBonuses);

                    order.setPrices(actual, standardPrice, standardDiscounted, bonusApplied, appliedBonuses,
                            bonusValue);
                }
            } else {
                if (indexToUse >= 0) {
                    double priceValue = indexToUse;
                    order.setPrices(priceValue, priceValue, priceValue, false, 0, 0.0);
                }

                // Without an extra choice, the default item's prices replace anything set just
                // above. With no default item, only bonus usage is sent, valued as bonus count
                // times rate.
                if (AppSettings.isPricingEnabled()) {
                    PriceItem item = priceCalculator.findDefault();

                    if (item != null) {
                        int appliedBonuses = priceCalculator.bonusToSpend(item.getValue());
                        order.setPrices(item.discounted(priceCalculator.bonusFor(appliedBonuses)),
                                item.getValue(),
                                item.discounted(0.0),
                                priceCalculator.hasBonuses(),
                                appliedBonuses,
                                priceCalculator.bonusFor(appliedBonuses));
                    } else {
                        // The usage flag is set only when rate times bonuses is nonzero: for
                        // example, a balance of 100 with rate 0 sends no bonus use.
                        bonusAmount = isUseBonus() ? UserSession.getInstance().getBonusBalance() : 0;
                        double bonuses = bonusAmount;
                        order.setBonusUsage(!DoubleUtils.isZero(rate * bonuses), bonusAmount, bonuses * rate);
                    }
                }
            }
        } else {
            if (indexToUse >= 0) {
                double priceValue = indexToUse;
                order.setPrices(priceValue, priceValue, priceValue, false, 0, 0.0);
            }

            if (AppSettings.isPricingEnabled()) {
                bonusAmount = isUseBonus() ? UserSession.getInstance().getBonusBalance() : 0;
                double bonuses = bonusAmount;
                order.setBonusUsage(!DoubleUtils.isZero(rate * bonuses), bonusAmount, bonuses * rate);
            }
        }

        boolean serverMode = AppSettings.serverMode;
        // && binds tighter than ||: with a selected tariff, server mode alone enables
        // notification, otherwise both orderNotifyEnabled and the tariff's required flag are
        // needed. Without a tariff either setting is enough.
        order.setNotifyEnabled(selectedTariff != null
                ? serverMode || AppSettings.orderNotifyEnabled && selectedTariff.required
                : serverMode || AppSettings.orderNotifyEnabled);
        return order;
    }

    /**
     * Invalidates the current price: the next summary shows no price until a new pricing reply
     * arrives. It also clears the calculator's selection, the address wait and its id, and turns
     * the custom comment off.
     */
    public void resetPricing() {
        priceReceived = false;
        if (priceCalculator != null) {
            priceCalculator.clearSelection();
            priceCalculator = null;
        }
        awaitingAddress = false;
        timeoutStart = 0L;
        setCustomComment("");
    }

    /**
     * Falls back to the city coordinates when no default coordinates are configured.
     */
    LatLon getDefaultLocation() {
        return AddressUtils.isEmptyCoords(Double.valueOf(AppSettings.defaultLat),
                Double.valueOf(AppSettings.defaultLon)) ? AppSettings.cityCoords
                : new LatLon(AppSettings.defaultLat, AppSettings.defaultLon);
    }

    public String getComment() {
        return orderComment;
    }

    public String getUnusedText() {
        return null;
    }

    /**
     * Pads single digits with a leading zero: day 5 with stored month 2 gives 05.03, and hour 9
     * with minute 7 gives 09:07, with the localized at-time word between date and time.
     */
    public String formatOrderTime() {
        new SimpleDateFormat("dd.MM.yyyy");
        return String.format("%s%d.%s%d.%d %s %s%d:%s%d",
                day < 10 ? "0" : "", day, month + 1 < 10 ? "0" : "", month + 1, year,
                host.getContext().getResources().getString(R.string.at_time),
                hour < 10 ? "0" : "", hour, minute >= 10 ? "" : "0", minute);
    }

    /**
     * An open overlay decides the screen id before the step does; an overlay kind not listed falls
     * back to the step.
     */
    @Override
    public int getScreenId() {
        if (editStack != null && editStack.size() > 0) {
            switch (editStack.lastElement()) {
            case editAddrFromMap:
                return 210;

            case editAddrFrom:
                return 21;

            case editAddrFromConfirm:
                return 24;

            case editAddrTo:
                return 25;

            case tutorial:
                return 38;

            default:
                break;
            }
        }

        switch (currentStep) {
        case AddrFromMap:
            return 0;

        case AddrFromList:
            return 21;

        case AddrFromConfirm:
            return 24;

        case AddrToList:
            return 6;

        case AddrToSelector:
            return 25;

        case AddrToFromMap:
            return 250;

        case Summary:
            return 11;

        case Commment:
            return 12;

        case TariffSelector:
            return 39;

        case Preferences:
            return 41;

        case UserPrice:
            return 40;

        case DateTime:
            return 13;

        case Options:
            return 23;

        case List:
            return 27;

        default:
            return super.getScreenId();
        }
    }

    public OptionGroup getSelectedTariffOption() {
        return selectedTariffOption;
    }

    @Override
    public int getMenuType() {
        return 1;
    }

    /**
     * Factory used by buildOrderRequest, so a subclass can supply its own Order type.
     */
    protected Order createOrderObject() {
        return new Order();
    }

    public String getEntrance() {
        return entrance;
    }

    public Vector<ItemRecord> getOptions() {
        return options;
    }

    /**
     * Returns a copy of the options without the tariff group that points at the active tariff,
     * leaving the stored list untouched.
     */
    public Vector<ItemRecord> getOptionsWithoutTariff() {
        Vector<ItemRecord> result = new Vector<ItemRecord>();

        if (options != null) {
            result.addAll(options);

            ServiceOption tariff = findActiveTariff();

            if (tariff != null) {
                for (ItemRecord item : result) {
                    if (item instanceof OptionGroup
                            && item.getKind().equalsIgnoreCase("tariff")) {
                        OptionGroup group = (OptionGroup) item;

                        if (group.selectedId == tariff.getId()) {
                            // Breaking right after the removal keeps the for-each from continuing
                            // over a list it has just modified.
                            result.remove(group);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public PriceList getPriceCalculator() {
        return priceCalculator;
    }

    /**
     * Code 4 advances from the pickup and first destination steps, code 6 switches from the map to
     * the pickup list, and code 12 moves the tutorial overlay to the top of the stack. Every code
     * is also passed to the base class.
     */
    @Override
    protected boolean handleAction(int code) {
        if (code == 4) {
            OrderStep step = currentStep;
            if (step == OrderStep.AddrFromMap || step == OrderStep.AddrFromList) {
                currentStep = nextStepFromType(previousStep = currentStep);
            } else if (step == OrderStep.AddrFromConfirm) {
                currentStep = nextStepFromType(OrderStep.AddrFromConfirm);
            } else if (step == OrderStep.AddrToSelector) {
                currentStep = nextStepFromType(OrderStep.AddrToSelector);
            }
            reload();
        } else if (code == 6) {
            if (currentStep == OrderStep.AddrFromMap) {
                currentStep = OrderStep.AddrFromList;
                reload();
            }
        } else if (code == 12) {
            if (editStack.contains(EditKind.tutorial)) {
                editStack.removeElement(EditKind.tutorial);
            }

            editStack.add(EditKind.tutorial);
            reload();
        }

        return super.handleAction(code);
    }

    public String getDefaultPrice() {
        return defaultPrice;
    }

    /**
     * Routes incoming events. Code 24 completes a pickup-list address wait, code 49 carries
     * permission results, code 10 carries request replies matched by id, and code 79 carries the
     * payment method chosen elsewhere. All events then go to the base class.
     */
    @Override
    protected void handleMessage(AppEvent result) {
        int code = result.code;
        int messageId = R.string.create_order__error__region_not_supported;

        if (code == 24) {
            if (currentStep == OrderStep.AddrFromList && awaitingAddress) {
                awaitingAddress = false;
                timeoutStart = 0L;
                // A true payload means the region is not supported; the flow stays on the list.
                if ((Boolean) result.data) {
                    host.showMessageRes(R.string.create_order__error__region_not_supported);
                    return;
                }
                currentStep = nextStepFromType(previousStep = OrderStep.AddrFromList);
                reload();
            }
        } else if (code == 49) {
            PermissionResultEvent event = (PermissionResultEvent) result;
            if (event.requestCode == storageRequestCode) {
                requestLocationPermission();
            } else if (event.requestCode == locationRequestCode) {
                boolean grantedSuccess = true;

                // A null result array counts as granted; any entry other than 0 counts as denied.
                if (event.grantResults != null) {
                    for (int i = 0; i < event.grantResults.length; i++) {
                        if (event.grantResults[i] != 0) {
                            grantedSuccess = false;
                            break;
                        }
                    }
                }

                if (grantedSuccess) {
                    MaximaClientServiceProxy.getInstance().startUpdates();
                }
            }
        } else if (code == 10) {
            ReplyEvent event = (ReplyEvent) result;
            long requestId = event.requestId;
            if (requestId != 0L) {
                if (requestId == createRequestId) {
                    handleOrderResponse(event);
                } else if (requestId == timeoutStart) {
                    if (event.failed) {
                        if (ServerApi2.isRegionError(event.errorMessage)) {
                            host.showMessageRes(messageId);
                        } else if (!ServerApi2.isNoAnswerError(event.errorMessage)) {
                            host.showMessage(event.errorMessage);
                        } else {
                            host.showMessageRes(R.string.error_net_server_not_answer);
                        }
                    }
                } else if (requestId == optionsRequestId) {
                    // After a successful options reply, the first pending preferences step decides
                    // whether Preferences or the Options edit opens.
                    if (handleOptionsResponse(event)) {
                        if (removePendingStep(TariffRequestType.GetPreferencesForCreateOrderStep)) {
                            goToPreferencesStep();
                        } else if (removePendingStep(TariffRequestType.GetPreferencesForEditCreateOrderStep)) {
                            goToEditPreferencesStep();
                        }
                    }
                } else if (requestId == pricingRequestId) {
                    handlePricingResponse(event);
                } else if (requestId == cardTariffRequestId) {
                    handleCardResponse(event);
                } else if (requestId == tariffRequestId) {
                    // On success, the pending tariff steps are tried in a fixed order, and the
                    // first one found decides the navigation. If GetTarrifs was not pending the
                    // screen just reloads; if it was, a pending copy of an order is applied.
                    if (handleTariffsResponse(event)) {
                        if (removePendingStep(TariffRequestType.GetTarrifsForCreateOrderStep)) {
                            goToTariffSelector();
                        } else if (removePendingStep(TariffRequestType.GetTarrifsForSummaryStep)) {
                            goToSummaryStep();
                        } else if (removePendingStep(TariffRequestType.GetTarrifsForEditingOrder)) {
                            goToEditSummary();
                        } else if (!removePendingStep(TariffRequestType.GetTarrifs)) {
                            reload();
                        } else if (initMode == OrderInitMode.InitOrderByOther) {
                            applyInitOrder();
                        }
                        return;
                    }

                    // On failure, a pending copy of an order is applied anyway. Otherwise a
                    // pending summary or editing step is re-added and the tariffs requested again,
                    // so each failed reply sends another request.
                    if (initMode == OrderInitMode.InitOrderByOther) {
                        applyInitOrder();
                        return;
                    }

                    if (removePendingStep(TariffRequestType.GetTarrifsForSummaryStep)) {
                        host.showProgress();
                        addPendingStep(TariffRequestType.GetTarrifsForSummaryStep);
                        requestTariffs();
                    } else if (removePendingStep(TariffRequestType.GetTarrifsForEditingOrder)) {
                        host.showProgress();
                        addPendingStep(TariffRequestType.GetTarrifsForEditingOrder);
                        requestTariffs();
                    }
                }
            }
        } else if (code == 79) {
            // A card with a non-empty id means a price is needed; anything else clears the payment
            // source. Either way the price is invalidated.
            Object data = result.data;
            CardItem card;
            if (data instanceof CardItem && !StringUtils.isEmpty((card = (CardItem) data).getCardId())) {
                setPriceNeeded(true);
                setPaymentMethod(card);
            } else {
                setPriceNeeded(false);
                setPaymentMethod(null);
            }
            resetPricing();
        }

        super.handleMessage(result);
    }

    /**
     * Sends a pricing request only while no price is held. If the last reply failed less than 5 s
     * ago, the request is delayed by 5 s: a failure followed 2 s later by this call sends after a
     * further 5 s, while a call 6 s after it sends at once.
     */
    public void refreshPricing() {
        if (!priceReceived) {
            if (!pricingDone && System.currentTimeMillis() - lastPricingTime <= 5000L) {
                TaskRunner.getInstance().schedule(new DelayedTask() {
                    @Override
                    public int getDelay() {
                        return 5000;
                    }

                    @Override
                    protected void run() {
                        sendPricingRequest();
                    }
                });
            } else {
                sendPricingRequest();
            }
        }
    }

    public void refresh() {
        reload();
    }

    /**
     * An open overlay is closed first. Otherwise each step moves to its predecessor, resetting the
     * pickup, destinations or pricing where going back makes them invalid. A false return lets the
     * caller handle back itself.
     */
    @Override
    public boolean onBack() {
        if (editStack != null && editStack.size() > 0) {
            editStack.removeElementAt(editStack.size() - 1);
            return true;
        }

        switch (currentStep) {
        case AddrFromMap:
            if (currentStep == OrderStep.AddrFromMap) {
                return false;
            }

            currentStep = OrderStep.AddrFromMap;
            currentAddress = null;
            setEntrance("");
            resetPricing();
            additionalAddresses = null;
            return true;

        case AddrFromList:
            currentStep = getPreviousStep(OrderStep.AddrFromList);
            currentAddress = null;
            resetPricing();
            additionalAddresses = null;

            if (currentStep == OrderStep.AddrFromMap) {
                setEntrance("");
            }
            return true;

        case AddrFromConfirm:
            currentStep = getPreviousStep(OrderStep.AddrFromConfirm);
            if (currentStep == OrderStep.AddrFromMap) {
                resetPricing();
                additionalAddresses = null;
                setEntrance("");
            }
            return true;

        // When editing from the summary, a required but empty destination list blocks going back,
        // after showing a message.
        case AddrToList: {
            if (editingFromSummary && checkAddressesNeeded()) {
                return true;
            }

            OrderStep step = currentStep = skipStep(OrderStep.AddrFromConfirm);

            if (!editingFromSummary) {
                additionalAddresses = null;

                if (step == OrderStep.AddrFromMap) {
                    setEntrance("");
                }
            }

            resetPricing();
            return true;
        }

        case AddrToSelector: {
            OrderStep prev = getPreviousStep(OrderStep.AddrToSelector);

            if (editingFromSummary && prev == OrderStep.Summary && checkAddressesNeeded()) {
                return true;
            }

            currentStep = prev;
            return true;
        }

        case AddrToFromMap:
            currentStep = getPreviousStep(OrderStep.AddrToFromMap);
            return true;

        // Leaving the summary goes back through the skipped steps and ends the summary editing
        // mode.
        case Summary:
            editingFromSummary = false;
            currentStep = skipStep(OrderStep.UserPrice);
            return true;

        case Commment:
            currentStep = getPreviousStep(OrderStep.Commment);
            return true;

        case TariffSelector:
            currentStep = skipStep(OrderStep.AddrToList);
            return true;

        case Preferences:
            currentStep = skipStep(OrderStep.TariffSelector);
            return true;

        // Backing out of the user price restores the tariff saved when summary editing began, or
        // else goes back through the earlier optional steps.
        case UserPrice:
            resetPricing();
            if (editingFromSummary) {
                setSelectedTariff(savedTariff);
                applyTariffToOptions();
                currentStep = OrderStep.Summary;
            } else {
                currentStep = skipStep(OrderStep.Preferences);
            }
            return true;

        case DateTime:
            currentStep = getPreviousStep(OrderStep.DateTime);
            return true;

        case Options: {
            OrderStep tmp = getPreviousStep(OrderStep.Options);

            if (tmp == OrderStep.Summary) {
                syncSelectedTariff();
                ServiceOption tariff = getSelectedTariff();

                // True when exactly one of the tariffs is null or their ids differ. For example,
                // saved id 3 and current id 5 count as changed, which clears the index and price
                // and may reopen UserPrice.
                boolean tariffChanged = (tariff != null || savedTariff != null)
                        && (tariff == null && savedTariff != null || tariff != null && savedTariff == null
                                || tariff.getId() != savedTariff.getId());

                if (tariffChanged) {
                    selectedTariffIndex = -1;
                    priceCalculator = null;

                    if (hasSelectedTariff() && hasTariffForUserPrice()) {
                        resetPricing();
                        currentStep = OrderStep.UserPrice;
                        return true;
                    }
                }
            }

            currentStep = tmp;
            return true;
        }

        case List:
            currentStep = getPreviousStep(OrderStep.List);
            return true;

        // Returns to the summary only when ordering is currently allowed; otherwise the step is
        // kept.
        case CreateOrder:
            if (AppSettings.isOrderAllowed(host.getContext()))
                currentStep = OrderStep.Summary;
            return true;

        default:
            return super.onBack();
        }
    }

    /**
     * Looks up the predecessor by ordinal. One case returns the recorded previousStep, and another
     * chooses between the destination list and the pickup steps depending on whether destinations
     * exist.
     */
    protected OrderStep getPreviousStep(OrderStep step) {
        int index = step.ordinal();
        switch (index) {
        case 2:
            return OrderStep.AddrFromMap;

        case 3:
            return previousStep;

        case 4:
            if (additionalAddresses != null && additionalAddresses.size() > 0) {
                return OrderStep.AddrToList;
            }
            return skipStep(OrderStep.AddrFromConfirm);

        case 6:
            return OrderStep.AddrToSelector;

        case 7:
            return OrderStep.Summary;

        case 8:
            return OrderStep.Summary;

        case 9:
            return OrderStep.Summary;

        case 12:
            return OrderStep.Options;

        default:
            return OrderStep.Unknown;
        }
    }

    @Override
    public void onAction() {
    }

    /**
     * Runs when this screen returns to the foreground. An open overlay is resolved first: a map
     * pick becomes the pickup address and rechecks availability, a confirm edit writes the edited
     * texts back, and any other overlay is popped. Without an overlay, the current step decides
     * the next step to move to.
     */
    @Override
    public void onResume() {
        if (editStack != null && editStack.size() > 0) {
            EditKind kind = editStack.lastElement();
            boolean addressChanged = false;

            switch (kind) {
            case editAddrFromMap: {
                Address address = mapAddress;
                currentAddress = address;
                // A newly picked map address starts with no comment or entrance, and the order
                // comment is cleared too.
                address.comment = "";
                address.entrance = "";
                entrance = "";
                orderComment = "";
                editStack.clear();
                checkServiceAvailability();
                addressChanged = true;
                break;
            }

            case editAddrFromConfirm: {
                // Measured before the restore, so only a real move of the pickup point invalidates
                // the price.
                addressChanged = isAddressChanged(addressBackup, currentAddress);
                Address address = addressBackup;
                currentAddress = address;
                String comment = address.comment = fromAddressText;
                entrance = address.entrance = fromAddressDetail;
                orderComment = comment;
            }
                // falls through: the edit stack is cleared as well

            case tutorial:
                editStack.clear();
                break;

            default:
                editStack.removeElementAt(editStack.size() - 1);
                break;
            }

            if (addressChanged) {
                resetPricing();
            }

            reload();
            return;
        }

        OrderStep next;
        switch (currentStep.ordinal()) {
        case 11:
            reload();
            return;

        case 1:
        case 2:
            checkServiceAvailability();
            return;

        case 3:
            next = nextStepFromType(OrderStep.AddrFromConfirm);
            if (handleSummaryStep(next)) {
                resetPricing();
                return;
            }
            break;

        case 5:
        case 4:
        case 6: {
            // A required but empty destination list stops here with a message and keeps the step.
            if (AppSettings.addressRequired) {
                Vector<Address> list = getAdditionalAddresses();
                if (list == null || list.size() == 0) {
                    EventBus.postMessage(AppApplication.getContext().getString(
                            R.string.address_to_is_empty));
                    return;
                }
            }

            // In summary editing mode the flow returns to Summary, or to the destination list when
            // it came from a destination picker, and the price is invalidated.
            if (editingFromSummary) {
                currentStep = (currentStep != OrderStep.AddrToSelector && currentStep != OrderStep.AddrToFromMap)
                        ? OrderStep.Summary
                        : OrderStep.AddrToList;
                resetPricing();
                reload();
                return;
            }

            next = nextStep(OrderStep.TariffSelector);
            if (next == OrderStep.TariffSelector) {
                goToTariffStep();
                return;
            }

            if (next == OrderStep.Summary && handleSummaryStep(OrderStep.Summary)) {
                resetPricing();
                return;
            }
            break;
        }

        case 10:
            reload();
            return;

        case 7:
            next = OrderStep.Summary;
            break;

        case 13:
            next = nextStep(OrderStep.Preferences);
            if (next == OrderStep.Preferences) {
                goToPreferences();
                return;
            }
            break;

        case 14:
            next = nextStep(OrderStep.UserPrice);
            break;

        case 15:
            next = nextStep(OrderStep.Summary);
            break;

        case 8:
            currentStep = OrderStep.Summary;
            resetPricing();
            reload();
            return;

        default:
            super.onResume();
            return;
        }

        currentStep = next;
        reload();
    }

    /**
     * Returns a new vector, but its elements are the presenter's own Address objects with
     * currentAddress first, so changes to them affect the presenter.
     */
    public Vector<Address> getAllAddresses() {
        Vector<Address> tmpList = new Vector<Address>();
        if (getAdditionalAddresses() != null)
            tmpList.addAll(getAdditionalAddresses());
        tmpList.insertElementAt(currentAddress, 0);
        return tmpList;
    }

    /**
     * Returns true when tariffs are fresh. Otherwise it sends a tariff request and returns false,
     * leaving the caller's pending step to finish the navigation.
     */
    public boolean ensurePricing() {
        if (needsPricingRefresh()) {
            requestTariffs();
            return false;
        }

        return true;
    }

    public Vector<Address> getAdditionalAddresses() {
        return additionalAddresses;
    }

    @Override
    public void resubscribe() {
        super.resubscribe();
        // Storage is asked first; location is asked here only when storage needs no request, and
        // otherwise after the storage result arrives.
        if (!requestStoragePermission() && !requestLocationPermission()) {
            noopHook();
        }
    }

    /**
     * Returns null when no time is set; otherwise year, one-based month, day, hour and minute.
     */
    public int[] getTimeArray() {
        int[] tmp = null;
        if (timeSet)
            tmp = new int[] { year, month + 1, day, hour, minute };
        return tmp;
    }

    /**
     * Returns true, after showing a message, when destinations are required but missing; callers
     * then stay on the current step.
     */
    boolean checkAddressesNeeded() {
        if (AppSettings.addressRequired) {
            Vector<Address> list = getAdditionalAddresses();
            if (list == null || list.size() == 0) {
                EventBus.postMessage(AppApplication.getContext().getString(R.string.address_to_is_empty));
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the screen id for the current state, or nothing when the id is -1. The map step also
     * gets AppEvent(32).
     */
    @Override
    public void reload() {
        int type = getScreenId();

        if (type == -1) {
            return;
        }

        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(type));

        switch (currentStep) {
        case AddrFromMap:
            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(32));
            break;

        default:
            break;
        }
    }

    public ServiceOption getSelectedTariff() {
        if (paymentSource instanceof NativeCard) {
            return cardTariffOption;
        } else {
            return tariffOption;
        }
    }

    @Override
    public void subscribe(MaximaClientService service) {
        super.subscribe(service);
    }

    /**
     * Forward sequence by ordinal. An optional step that is switched off is skipped by recursing
     * into the next candidate, and Preferences and UserPrice appear only when the selected tariff
     * asks for them. Other steps are returned unchanged, which ends the recursion.
     */
    protected OrderStep nextStep(OrderStep step) {
        int index = step.ordinal();
        switch (index) {
        case 3:
            if (AppSettings.newOrderFlow) {
                if (AppSettings.addressFromConfirmEnabled) {
                    return OrderStep.AddrFromConfirm;
                }
                return nextStep(OrderStep.AddrToSelector);
            }
            return OrderStep.AddrFromConfirm;

        case 4:
            if (AppSettings.newOrderFlow) {
                if (AppSettings.addressToSelectorEnabled) {
                    return OrderStep.AddrToSelector;
                }
                return nextStep(OrderStep.TariffSelector);
            }
            return OrderStep.AddrToSelector;

        case 13:
            if (AppSettings.newOrderFlow) {
                if (AppSettings.tariffStepEnabled) {
                    return OrderStep.TariffSelector;
                }
                return nextStep(OrderStep.Preferences);
            }
            return OrderStep.Summary;

        case 14:
            if (hasSelectedTariff() && hasTariffForPreferences()) {
                return OrderStep.Preferences;
            }
            return nextStep(OrderStep.UserPrice);

        case 15:
            if (hasSelectedTariff() && hasTariffForUserPrice()) {
                return OrderStep.UserPrice;
            }
            return nextStep(OrderStep.Summary);

        default:
            return step;
        }
    }

    /**
     * Makes the picked address the backup that onResume restores, carrying the edited comment and
     * entrance. Both pickup overlays are removed first, so the confirm overlay ends up on top
     * exactly once.
     */
    public void setAddressFrom(Address address) {
        addressBackup = address;

        address.comment = fromAddressText;
        address.entrance = fromAddressDetail;

        editStack.removeElement(EditKind.editAddrFrom);
        editStack.removeElement(EditKind.editAddrFromConfirm);
        editStack.add(EditKind.editAddrFromConfirm);
        host.reloadScreen(this);
    }

    /**
     * Backward counterpart of nextStep. Summary editing mode short-circuits to Summary, optional
     * steps that are off are skipped, and leaving some steps resets state gathered after them.
     */
    protected OrderStep skipStep(OrderStep step) {
        int index = step.ordinal();
        switch (index) {
        case 3:
            if (editingFromSummary) {
                return OrderStep.Summary;
            }
            if (AppSettings.newOrderFlow) {
                if (AppSettings.addressFromConfirmEnabled) {
                    return OrderStep.AddrFromConfirm;
                }
                return OrderStep.AddrFromMap;
            }
            return OrderStep.AddrFromConfirm;

        case 5:
            if (editingFromSummary) {
                return OrderStep.Summary;
            }
            if (additionalAddresses != null && additionalAddresses.size() > 0) {
                return OrderStep.AddrToList;
            }
            return skipStep(OrderStep.AddrToSelector);

        case 4:
            if (AppSettings.newOrderFlow) {
                if (AppSettings.addressToSelectorEnabled) {
                    return OrderStep.AddrToSelector;
                }
                return skipStep(OrderStep.AddrFromConfirm);
            }
            return OrderStep.AddrToSelector;

        // Going back past this step clears every option item and the scheduled time.
        case 13:
            syncSelectedTariff();
            if (options != null) {
                for (ItemRecord item : options) {
                    item.reset();
                }
            }
            setTimeAndDate(0, 0, 0, 0, 0);
            if (AppSettings.newOrderFlow && AppSettings.tariffStepEnabled) {
                return OrderStep.TariffSelector;
            }
            return skipStep(OrderStep.AddrToList);

        // Going back past this step clears the tariff index and all pricing.
        case 14:
            setTariffIdx(-1);
            priceCalculator = null;
            resetPricing();
            if (hasSelectedTariff() && hasTariffForPreferences()) {
                return OrderStep.Preferences;
            }
            return skipStep(OrderStep.TariffSelector);

        case 15:
            if (hasSelectedTariff() && hasTariffForUserPrice()) {
                return OrderStep.UserPrice;
            }
            return skipStep(OrderStep.Preferences);

        default:
            return step;
        }
    }

    /**
     * Records the picked address and closes the map overlay; setCurrentAddress invalidates the
     * price.
     */
    public void setMapAddress(Address address) {
        mapAddressText = address.getFullNameOrName();
        mapAddress = address;
        editStack.removeElement(EditKind.editAddrFromMap);
        setCurrentAddress(address);
    }

    public OrderStep getStep() {
        return currentStep;
    }

    public void setCurrentAddress(Address address) {
        currentAddress = address;
        resetPricing();
    }

    public Vector<ServiceOption> getAllTariffs() {
        if (paymentSource instanceof NativeCard) {
            return ((NativeCard) paymentSource).getCard().getOptions();
        }

        return tariffs;
    }

    /**
     * Entering edit mode snapshots the selected tariff, so onBack can detect a tariff change or
     * restore it.
     */
    public void setEditingSummary(boolean editing) {
        editingFromSummary = editing;

        if (editing) {
            savedTariff = getSelectedTariff();
        }
    }

    /**
     * Treats a change as real only when the payment switches between a NativeCard and anything
     * else, with null counting as non-card. For example, null to NativeCard or NativeCard to
     * Google Pay changes it, while one non-card method to another does not. A real change drops
     * the options and reloads them, then refreshes card or general tariffs.
     */
    public void setPaymentMethod(CardItem card) {
        boolean cardChanged = false;

        if (paymentSource == null && card != null && card instanceof NativeCard)
            cardChanged = true;
        else if (paymentSource != null && card == null && paymentSource instanceof NativeCard)
            cardChanged = true;
        else if (paymentSource != null && card != null && paymentSource instanceof NativeCard
                && !(card instanceof NativeCard))
            cardChanged = true;
        else if (paymentSource != null && card != null && !(paymentSource instanceof NativeCard)
                && card instanceof NativeCard)
            cardChanged = true;

        paymentSource = card;

        if (cardChanged) {
            options = null;
            optionsLoaded = false;
            // optionsLoaded was just cleared, so isOptionsLoaded returns false here and the
            // options are always requested again.
            if (isOptionsLoaded(null)) {
                goToPreferencesStep();
            } else {
                host.showProgress("");
                loadOrderOptions();
            }

            if (card instanceof NativeCard) {
                refreshOrderPrice(false);
            } else {
                refreshOrderPrice(true);
                EventBus.post(new AppEvent(77));
            }
        }
    }

    public void resetToAddressSelector() {
        currentStep = OrderStep.AddrToSelector;
        reload();
    }

    public int getSelectedTariffIndex() {
        return selectedTariffIndex;
    }

    public void setOrderComment(String comment) {
        orderComment = comment;
        resetPricing();
    }

    public boolean isTaxometerEnabled() {
        return taxometerEnabled;
    }

    /**
     * Selecting a tariff updates the options and invalidates the price; when chosen on the Options
     * step, the flow returns to Summary.
     */
    public void applyTariff(ServiceOption tariff) {
        setSelectedTariff(tariff);
        applyTariffToOptions();
        resetPricing();
        if (currentStep == OrderStep.Options) {
            currentStep = OrderStep.Summary;
            reload();
        }
    }

    /**
     * Moves on from the pickup steps: to the destination list when destinations exist, or else to
     * the next enabled step, going through the helpers that load tariffs or options first.
     */
    public void goToNextStep() {
        OrderStep step;
        if (getAdditionalAddresses() != null && getAdditionalAddresses().size() != 0) {
            step = OrderStep.AddrToList;
        } else {
            step = nextStep(OrderStep.TariffSelector);
            if (step == OrderStep.TariffSelector) {
                goToTariffStep();
                return;
            }
            if (step == OrderStep.Preferences) {
                goToPreferences();
                return;
            }
            if (handleSummaryStep(step)) {
                return;
            }
        }
        currentStep = step;
        reload();
    }

    /**
     * Any region is allowed when explicitly set or when default coordinates are configured.
     */
    public boolean isFullRegionAllowed() {
        return allowAnyRegion || !AddressUtils.isEmptyCoords(AppSettings.defaultLat, AppSettings.defaultLon);
    }

    /**
     * A time counts as set only with a nonzero year and day, so setTimeAndDate(0, 0, 0, 0, 0)
     * clears it. The fields are replaced and the price invalidated only when the mode or any value
     * differs, so repeating the same call has no effect.
     */
    public void setTimeAndDate(int year, int month, int day, int hour, int minute) {
        boolean timeMode = year != 0 && day != 0;

        boolean changed = timeMode != timeSet;
        changed |= year != this.year || month != this.month || day != this.day || hour != this.hour
                || minute != this.minute;

        if (changed) {
            timeSet = timeMode;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            resetPricing();
        }
    }

    public void onPickerReset() {
    }
}
