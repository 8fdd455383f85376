/*
 * Shows the user's payment methods and links new bank cards through the acquiring SDK. The list
 * starts from local settings (cash, enabled app cards, Google Pay) and is rebuilt when an event
 * carrying the SDK's Card array arrives, while select and delete are forwarded to the
 * CardManageScreen found on the screen stack. Linking launches a one-ruble recurrent payment. Its
 * activity result is checked on a TaskRunner task by comparing the SDK's card list with the one
 * last loaded. The payment is cancelled unless the new card matches one of two fixed PAN patterns,
 * and progress shown on the stack is cleared on results and errors.
 */
package app.order.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Vector;

import app.ui.adapter.BankCardAdapter;
import app.event.AppEvent;
import app.payment.card.CardItem;
import app.payment.card.BankCardStatus;
import app.payment.card.GooglePayCard;
import app.payment.card.NativeCard;
import app.payment.card.SavedCard;
import app.payment.card.TinkoffCard;
import app.main.client.payment.launch.PaymentLauncher;
import app.nav.stack.ScreenStack;
import app.activeorder.CardManageScreen;
import app.util.ErrorReporter;
import common.log.Logger;
import app.main.common.task.TaskRunnable;
import lib.task.TaskRunner;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.DarkThemeMode;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import ru.tinkoff.acquiring.sdk.models.options.CustomerOptions;
import ru.tinkoff.acquiring.sdk.models.options.FeaturesOptions;
import ru.tinkoff.acquiring.sdk.models.options.OrderOptions;
import ru.tinkoff.acquiring.sdk.models.options.screen.AttachCardOptions;
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions;
import ru.tinkoff.acquiring.sdk.utils.Money;
import ru.tinkoff.utils.TinkoffSdkExtensionNew;

public class BankCardsFragment extends BaseFragment implements BankCardAdapter.CardActionListener {
    /**
     * Set in onCreateView from the ScreenStack; stays null when no such screen is stacked, and
     * then no buttons are wired and no load is started.
     */
    CardManageScreen cardStore;

    public static BaseFragment newInstance() {
        return new BankCardsFragment();
    }

    /**
     * Leaves the card screen by removing every CardManageScreen from the stack and reloading the
     * current screen; failures go to ErrorReporter instead of propagating.
     */
    private void resetStore() {
        try {
            ScreenStack.getInstance().removeScreensOfClass(CardManageScreen.class);
            ScreenStack.getInstance().reloadScreen(null);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    /**
     * Runs on a TaskRunner task after a successful linking payment: reads the customer's cards
     * from the SDK by the user's uid and looks for the one absent from loadedCards. Every path,
     * including the early return and both exception handlers, ends in refreshList.
     */
    private void verifyLinkedCard(final long paymentId) {
        try {
            Card[] cards = TinkoffSdkExtensionNew.Companion.getCards(UserSession.getInstance().getUid());
            // A null array from the SDK or a null loadedCards counts as zero cards.
            int src_cnt = cards == null ? 0 : cards.length;
            int this_cnt = loadedCards == null ? 0 : loadedCards.length;
            // The SDK list must be exactly one longer than the SDK list last loaded. For example,
            // 3 cards loaded and 4 returned goes on, while 3 and 3 or 3 and 5 cancels.
            if (src_cnt != this_cnt + 1) {
                TinkoffSdkExtensionNew.Companion.cancel(paymentId);
            } else {
                Card linked = null;

                // With a single SDK card there is nothing to compare against, and loadedCards may
                // still be null here.
                if (src_cnt == 1) {
                    linked = cards[0];
                } else {
                    // Here src_cnt is at least 2 and equals this_cnt + 1, so this_cnt is at least
                    // 1 and loadedCards is not null.
                    for (Card card : cards) {
                        boolean isNew = true;

                        for (Card oldCard : loadedCards) {
                            // Ids are compared ignoring case. The first SDK card with no matching
                            // loaded id is taken as the linked one.
                            if (card.getCardId().equalsIgnoreCase(oldCard.getCardId())) {
                                isNew = false;
                                break;
                            }
                        }

                        if (isNew) {
                            linked = card;
                            break;
                        }
                    }
                }
                // linked stays null when every SDK card id matched a loaded one, and the payment
                // is then cancelled below.
                if (linked != null) {
                    // Only a PAN starting and ending with one of the two fixed digit pairs keeps
                    // the payment: the list is reloaded and the cancel below is skipped.
                    if (linked.getPan().startsWith("4300") && linked.getPan().endsWith("0777")
                            || linked.getPan().startsWith("4000") && linked.getPan().endsWith("0333")) {
                        refreshList();
                        return;
                    }
                }

                // Reached both when no new card was found and when its PAN matched neither
                // pattern.
                TinkoffSdkExtensionNew.Companion.cancel(paymentId);
            }
        } catch (AcquiringSdkException e) {
            // Both handlers act alike: log, clear progress and show the exception message after
            // the cancel-error prefix; the list is still refreshed below.
            Logger.log(e);
            ScreenStack.getInstance().resetProgress();
            ScreenStack.getInstance().showMessage(getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel) + e.getMessage());
        } catch (Exception e) {
            Logger.log(e);
            ScreenStack.getInstance().resetProgress();
            ScreenStack.getInstance().showMessage(getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel) + e.getMessage());
        }
        refreshList();
    }

    /**
     * Builds the list shown before SDK cards arrive: cash at index 0, enabled
     * AppSettings.nativeCards in their order, then GooglePayCard when enabled. size is counted
     * first so the array fits exactly; for example 2 enabled cards out of 3 plus Google Pay gives
     * size 4.
     */
    private CardItem[] buildCardItems() {
        Vector<CardRecord> nativeCards = new Vector<CardRecord>();
        int size = 1; // the cash item comes first
        if (AppSettings.nativeCards != null) {
            for (int i = 0; i < AppSettings.nativeCards.size(); i++) {

                if (AppSettings.nativeCards.elementAt(i).isEnabled()) {
                    size++;
                    nativeCards.add(AppSettings.nativeCards.elementAt(i));
                }
            }
        }
        if (AppSettings.googlePayEnabled) {
            size++;
        }

        CardItem[] items = new CardItem[size];
        items[0] = createCashItem();
        for (int i = 0; i < nativeCards.size(); i++) {
            items[i + 1] = new NativeCard(nativeCards.elementAt(i));
        }
        if (AppSettings.googlePayEnabled) {
            // The last slot is free only because Google Pay was counted; in the example above it
            // is index 3.
            items[items.length - 1] = new GooglePayCard();
        }

        return items;
    }

    /**
     * Shows progress and launches the SDK payment screen to link a card; the outcome arrives in
     * onActivityResult under TINKOFF_ACQUIRING_SDK_REQUEST_CODE.
     */
    private void startAttachCard() {
        ScreenStack.getInstance().showProgress("");

        AttachCardOptions attachCardOptions = new AttachCardOptions();
        attachCardOptions.setCustomer(new CustomerOptions());
        attachCardOptions.getCustomer().setCustomerKey(UserSession.getInstance().getUid());
        attachCardOptions.getCustomer().setCheckType("NO");
        attachCardOptions.setFeatures(new FeaturesOptions());
        attachCardOptions.getFeatures().setUseSecureKeyboard(true); //--  enable custom keyboard

        try {
            PaymentOptions paymentOptions = new PaymentOptions();
            OrderOptions orderOptions = new OrderOptions();
            // The order id is the prefix plus the current epoch time in milliseconds.
            orderOptions.setOrderId("linkCard" + Calendar.getInstance().getTimeInMillis());
            // A one-ruble charge; verifyLinkedCard later cancels it by payment id unless the new
            // card matches the PAN patterns there.
            orderOptions.setAmount(Money.ofRubles(1L));
            orderOptions.setTitle(getString(R.string.bank_cards__link_card_title));
            orderOptions.setDescription(getString(R.string.bank_cards__link_card_description));
            orderOptions.setRecurrentPayment(true); //-- сохранять ключ карты
            paymentOptions.setOrder(orderOptions);

            paymentOptions.setCustomer(new CustomerOptions());
            paymentOptions.getCustomer().setCustomerKey(UserSession.getInstance().getUid());
            paymentOptions.getCustomer().setCheckType("NO");
            paymentOptions.getCustomer().setEmail(UserSession.getInstance().getEmail());
            paymentOptions.setFeatures(new FeaturesOptions());
            paymentOptions.getFeatures().setUseSecureKeyboard(true); //--  enable custom keyboard
            paymentOptions.getFeatures().setDarkThemeMode(DarkThemeMode.ENABLED);

            PaymentLauncher.launch(this, paymentOptions, TINKOFF_ACQUIRING_SDK_REQUEST_CODE);
        } catch (Exception e) {
            Logger.log(e);
            showLinkError(e);
        }
    }

    private void onCloseClicked() {
        resetStore();
    }

    /**
     * Compared ignoring case with the API error code in showLinkError.
     */
    public static final String ERROR_NO_MONEY = "1051";

    /**
     * The cash entry has an empty card id, and onDeleteClicked ignores empty ids, so it cannot be
     * deleted.
     */
    public CardItem createCashItem() {
        return new SavedCard("", getString(R.string.bank_cards__cash), BankCardStatus.ACTIVE);
    }

    /**
     * Called for RESULT_CANCELED from the payment screen; clears the progress started in
     * startAttachCard.
     */
    public void onLinkCanceled() {
        ScreenStack.getInstance().resetProgress();
        ScreenStack.getInstance().showMessage(getString(R.string.bank_cards__link_card_canceled));
    }

    /**
     * Only an AcquiringApiException set as the cause, with a response whose error code equals
     * ERROR_NO_MONEY, gets the fixed no-money text. Anything else, including a missing response or
     * code, logs the exception and shows its own message after the same prefix.
     */
    public void showLinkError(Exception e) {
        if (e.getCause() instanceof AcquiringApiException) {
            AcquiringApiException apiException = (AcquiringApiException) e.getCause();
            if (apiException.getResponse() != null && apiException.getResponse().getErrorCode() != null && apiException.getResponse().getErrorCode().equalsIgnoreCase(ERROR_NO_MONEY)) {
                ScreenStack.getInstance().resetProgress();
                ScreenStack.getInstance().showMessage(getString(R.string.bank_cards__link_card_error__prefix) + getString(R.string.bank_cards__card_error__no_money));
                return;
            }
        }

        ScreenStack.getInstance().resetProgress();
        Logger.log(e);
        ScreenStack.getInstance().showMessage(getString(R.string.bank_cards__link_card_error__prefix) + e.getMessage());
    }

    /**
     * Runs verifyLinkedCard through TaskRunner with the payment id taken from the result intent.
     */
    public void onPaymentResult(final long paymentId) {
        TaskRunner.getInstance().execute(
                new TaskRunnable() {
                    @Override
                    protected void run() {
                        verifyLinkedCard(paymentId);
                    }
                }, true, true);
    }

    /**
     * Requires cardStore to have been found in onCreateView.
     */
    void refreshList() {
        cardStore.loadCards();
    }

    @Override
    public void onAddClicked() {
        startAttachCard();
    }

    @Override
    public void onDeleteClicked(final CardItem item) {
        // Items with an empty id, such as the cash entry, get no delete dialog.
        if (item.getCardId().equalsIgnoreCase("")) {
            return;
        }

        // show popup
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
            ((TextView) v.findViewById(R.id.message)).setText(R.string.bank_cards__delete_query);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.question);
            builder.setView(v);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // Deletion errors are only logged; the dialog closes either way.
                        cardStore.deleteCard(item.getCardId());
                    } catch (Exception e) {
                        Logger.log(e);
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            ErrorReporter.report(getActivity(), e);
        }

    }

    @Override
    public void onSelectClicked(CardItem item) {
        cardStore.selectCard(item);

    }

    /**
     * Matched in onActivityResult to tell the payment screen's result from other requests, which
     * go to the superclass.
     */
    private static final int TINKOFF_ACQUIRING_SDK_REQUEST_CODE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TINKOFF_ACQUIRING_SDK_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The payment id comes from the "extra_payment_id" extra, or -1 when absent.
                onPaymentResult(data.getLongExtra("extra_payment_id", -1L));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onLinkCanceled();
            } else if (resultCode == 500) {
                // Result code 500 carries the failure as the serializable "extra_error" extra; any
                // other result code is ignored.
                showLinkError((Exception) data.getSerializableExtra("extra_error"));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    ListView cardList;

    /**
     * When no CardManageScreen is stacked, the stack is asked to reload and the list is still
     * filled from local settings, but no buttons are wired and no load starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment__card_store, container, false);
        cardStore = (CardManageScreen) ScreenStack.getInstance().findScreen(CardManageScreen.class);
        cardList = (ListView) root.findViewById(R.id.listView);
        if (cardStore == null) {
            ScreenStack.getInstance().reloadScreen(null);
        } else {
            setupNavigation(root);

            setClickListener(root, R.id.btnClose, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });
            setClickListener(root, R.id.btnAddCard, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAttachCard();
                }
            });

        }

        // This first adapter shows only buildCardItems; handleEvent replaces it once the SDK cards
        // arrive.
        cardList.setAdapter(new BankCardAdapter(getActivity(), handler, buildCardItems(), AppSettings.showAddButton, this));
        cardList.setDivider(null);
        // Progress stays shown while cards load; loadCards clears it.
        if (cardStore != null) {
            ScreenStack.getInstance().showProgress("");
            cardStore.loadCards();
        }

        return root;
    }

    @Override
    public String getTitle() {
        return "Мои банковские карты (Тинькофф)";
    }

    @Override
    protected void handleEvent(AppEvent message) {
        // Code 26 only refreshes the current adapter. Code 66 carries the SDK Card array in data
        // and rebuilds the list. Every event is then passed to the superclass.
        if (message.code == 26) {

            ((BankCardAdapter) cardList.getAdapter()).notifyDataSetChanged();
            ((BankCardAdapter) cardList.getAdapter()).notifyDataSetInvalidated();
        } else if (message.code == 66) {

            // repack and post to adapter
            Vector<CardItem> shownItems = new Vector<CardItem>();
            Card[] cards = (Card[]) message.data;

            Vector<CardRecord> nativeCards = new Vector<CardRecord>();
            if (AppSettings.nativeCards != null) {
                for (int i = 0; i < AppSettings.nativeCards.size(); i++) {
                    CardRecord cardRecord = AppSettings.nativeCards.elementAt(i);
                    if (cardRecord.isEnabled()) {
                        shownItems.add(new NativeCard(cardRecord));
                    }
                }
            }
            if (AppSettings.googlePayEnabled) {
                shownItems.add(new GooglePayCard());
            }

            CardItem[] cardItems = new CardItem[cards.length + shownItems.size() + 1];
            for (int i = 0; i < shownItems.size(); i++) {
                cardItems[i + 1] = shownItems.elementAt(i);
            }
            // The shown list is built in shownItems in this order: cash, enabled app cards, Google Pay,
            // then ACTIVE Tinkoff cards. For example, 1 app card, Google Pay on and 2 active cards
            // gives 5 items.
            cardItems[0] = createCashItem();

            shownItems.insertElementAt(cardItems[0], 0);


            for (int i = 0; i < cards.length; i++) {
                cardItems[i + 1] = new TinkoffCard(cards[i]);
                // Only cards with status ACTIVE join the shown list.
                if (cards[i].getStatus() == CardStatus.ACTIVE) {
                    shownItems.add(new TinkoffCard(cards[i]));
                }
            }

            // verifyLinkedCard compares the SDK cards against these, inactive ones included.
            loadedCards = cards;
            // Kept in the field and given to a new adapter, replacing the one set in onCreateView.
            this.cardItems = shownItems.toArray(new CardItem[shownItems.size()]);


            cardList.setAdapter(new BankCardAdapter(getActivity(), handler, this.cardItems, AppSettings.showAddButton, this));

        }

        super.handleEvent(message);
    }

    @Override
    protected void onBack() {
        resetStore();
    }

    /**
     * Items shown after the last SDK load; null until the first one.
     */
    CardItem[] cardItems;
    /**
     * SDK cards from the last load, all statuses; null until then, which verifyLinkedCard counts
     * as zero cards.
     */
    Card[] loadedCards;


}
