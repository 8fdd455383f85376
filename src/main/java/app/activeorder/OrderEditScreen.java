/*
 * Edits an existing order through the CreateOrderPresenter flow, starting at the summary step with
 * the fields and saved payment card of the given order. Back presses first unwind editStack, then
 * move between steps, and back from the summary sends a driver request for the order key and waits
 * for a reply whose id matches orderRequestId. Applying the edit goes through submitOrder, which
 * sends the built order as an update; onOrderCreated then stores the result and hands it to the
 * active order screen.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import app.payment.card.NativeCard;
import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import core.client.app.config.CacheManager;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.order.Order;
import app.event.AppEvent;
import app.event.ReplyEvent;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class OrderEditScreen extends CreateOrderPresenter {

    /**
     * Working copy of the order being edited; also read by getUnusedText and createOrderObject.
     */
    Order order;
    /**
     * Id of the pending request from sendOrderEdit; 0 means none, and handleMessage ignores
     * replies with id 0, so an unset id never matches.
     */
    long orderRequestId = 0;

    public OrderEditScreen(ScreenStack stack, BaseScreen parent, Order order) {
        super(stack, parent);
        // Round-trips the order through JSON so edits work on a copy; if that fails the error is
        // reported and the passed order itself is used.
        try {
            JSONObject obj = new JSONObject(order.toJsonString());
            order = Order.fromJson(obj);
        } catch (JSONException e) {
            ErrorReporter.report(stack.getContext(), e);
        }
        orderToCopy = order;
        this.order = order;
        currentStep = OrderStep.Summary;
        initFromOrder(order);
        new Vector<>();
        // Restores the saved payment card: the first enabled native card whose id equals the
        // session card id, ignoring case, becomes the payment method and turns on price
        // calculation. With no saved id, no native cards or no match, the payment method is left
        // unchanged here.
        String cardId = UserSession.getInstance().getCardId();
        if (!StringUtils.isEmpty(cardId))
        {
            if (AppSettings.nativeCards != null) {
                for (int i = 0; i < AppSettings.nativeCards.size(); i++) {
                    if (AppSettings.nativeCards.elementAt(i).isEnabled()) {
                        NativeCard card = new NativeCard(AppSettings.nativeCards.elementAt(i));
                        if (card.getCardId().equalsIgnoreCase(cardId)) {
                            setPriceNeeded(true);
                            setPaymentMethod(card);
                            break;
                        }
                    }
                }
            }
        }
        setShowAddressHint(false);
    }

    @Override
    public void onAction() {
        super.onAction();

        resumeEditing();
    }

    @Override
    public boolean onBack() {

        // Returns true when the press was consumed; steps not handled by the switch leave it
        // false.
        boolean processed = false;
        // Pending edits are undone one at a time, newest first, before any step change; with two
        // entries, two presses empty editStack and only the third changes the step.
        if (editStack != null && editStack.size() > 0) {
            editStack.removeElementAt(editStack.size() - 1);
            processed = true;
        } else {
            switch (currentStep) {
                case Summary:
                    processed = true;
                    // Back from the summary does not close the screen here; it sends the edit
                    // request and waits for the matching reply.
                    sendOrderEdit();
                    break;
                case Commment:
                case AddrFromConfirm:
                case DateTime:
                case AddrToList:
                case Options:
                    currentStep = OrderStep.Summary;
                    processed = true;
                    break;
                case List:
                    currentStep = OrderStep.Options;
                    processed = true;
                    break;
                case CreateOrder:
                    processed = true;
                    break;
                case AddrToSelector:
                    // Returns to the list of extra addresses only when there is at least one;
                    // otherwise back goes to the summary.
                    if (getAdditionalAddresses() == null || getAdditionalAddresses().size() == 0) {
                        currentStep = OrderStep.Summary;
                    } else {
                        currentStep = OrderStep.AddrToList;
                    }
                    processed = true;
                    break;
                case AddrFromList:
                    currentStep = OrderStep.AddrFromConfirm;
                    processed = true;
                    break;
            }
        }

        return processed;
    }

    private void sendOrderEdit() {
        host.showProgress();
        orderRequestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().requestOrderDriver(
                orderRequestId,
                orderToCopy.getKey()
        );
    }

    private void onEditResult(ReplyEvent event) {
        // Clears the indicator first; on success the screen is removed, on failure the error is
        // shown in the edit-specific format.
        host.resetProgress();
        if (event.failed) {
            host.showMessage(formatCreateError(event.errorMessage));
        } else {
            host.removeAndShow(OrderEditScreen.this);
        }
    }

    @Override
    public void onAddressChanged(int index, Address address) {
        // Pricing is reset only when the address at that index really differs, so picking the same
        // address keeps the current price.
        if (isAddressChanged(additionalAddresses.elementAt(index), address))
            resetPricing();
    }

    //Отправка сформированного заказа на сервер
    @Override
    public void submitOrder() {
        host.showLoading(R.string.edit_order__apply_edit_in_progress_title);

        // Builds the order from the edited fields and sends it as an update together with
        // startTime, under a fresh createRequestId.
        Order orderObj = buildOrder();
        createRequestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().updateOrder(
                createRequestId,
                orderObj,
                startTime
        );
    }


    //Редактирование адреса на основном шаге
    @Override
    public void startEditFromAddressStep() {
        fromAddressText = currentAddress.comment;
        fromAddressDetail = currentAddress.entrance;
        // addressBackup keeps the address as it was before this edit, and the pushed edit kind is
        // what the next back press pops.
        addressBackup = currentAddress;
        editStack.add(EditKind.editAddrFromConfirm);
        host.reloadScreen(this);
    }

    @Override
    protected void onOrderCreated(Order order) {
        // The edited order is stored and handed to an open ActiveOrderScreen. Without one, this
        // screen stays open.
        CacheManager.getInstance().updateOrder(order);
        BaseScreen screen = host.findScreen(ActiveOrderScreen.class);
        if (screen != null) {
            ((ActiveOrderScreen) screen).order = order;
            host.removeAndShow(OrderEditScreen.this);
        }
    }

    @Override
    protected String formatCreateError(String errorMessage) {
        return String.format(host.getContext().getString(R.string.edit_order__error__on_edit_order),
                errorMessage);
    }

    @Override
    public String getUnusedText() {
        if (order == null)
            return null;
        // A positive cost wins and is cut to its integer part, e.g. 349.9 gives "349"; otherwise
        // the fact value is used if present, else the plan value.
        if (order.getCost() > 0) {
            return "" + (int) order.getCost();
        } else {
            if (order.isFactPresent()) {
                return order.getFact();
            } else {
                return order.getPlan();
            }
        }
    }

    @Override
    protected Order createOrderObject() {
        try {
            // Starts the new order from a JSON copy of the edited one; on any error it falls back
            // to the base class's object.
            JSONObject o = new JSONObject(order.toJsonString());
            return new Order(o);
        } catch (Exception ex) {
            Logger.logError(ex);
            return super.createOrderObject();
        }
    }

    @Override
    protected void handleMessage(AppEvent message) {
        // Code 10 messages are cast to ReplyEvent and checked against orderRequestId; every
        // message, matched or not, still goes to the base handler afterwards.
        if (message.code == 10) {
            ReplyEvent newsEvent = (ReplyEvent) message;
            if (newsEvent.requestId != 0 && newsEvent.requestId == orderRequestId) {
                onEditResult(newsEvent);
            }
        }

        super.handleMessage(message);
    }
}
