/*
 * Lists the cards a user can pay with and lets them add, select or delete cards through the
 * CardManageScreen on the screen stack. onCreateView shows a first list built from local settings,
 * then asks the presenter for the card list; handleEvent rebuilds the list from a card array
 * delivered with event code 74. Closing or going back removes every CardManageScreen from the
 * stack and reloads the screen. When no presenter is found, the screen is reloaded at once and
 * only the local list is shown.
 */
package app.order.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import app.ui.adapter.BankCardAdapter;
import app.event.AppEvent;
import app.payment.card.CardItem;
import app.payment.card.BankCardStatus;
import app.payment.card.GooglePayCard;
import app.payment.card.NativeCard;
import app.payment.card.SavedCard;
import app.nav.stack.ScreenStack;
import app.activeorder.CardManageScreen;
import app.util.ErrorReporter;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class CardStoreFragment  extends BaseFragment implements BankCardAdapter.CardActionListener {
    ListView cardList;

    /**
     * Holds the list built from the last card array received in handleEvent; it stays null until
     * that event arrives.
     */
    CardItem[] cards;

    CardManageScreen cardPresenter;

    public static BaseFragment newInstance() {
        return new CardStoreFragment();
    }

    /**
     * Removes every CardManageScreen entry first, then reloads the screen with a null argument.
     * Any exception is passed to ErrorReporter instead of propagating to the caller.
     */
    private void detachPresenter() {
        try {
            ScreenStack.getInstance().removeScreensOfClass(CardManageScreen.class);
            ScreenStack.getInstance().reloadScreen(null);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    /**
     * size starts at 1 for the cash entry and grows by one per enabled native card and once more
     * for Google Pay. With two enabled native cards and Google Pay on, size is 4 and the array is
     * cash, native, native, Google Pay. Google Pay goes to the last index, which is the slot left
     * over after the native loop.
     */
    private CardItem[] buildItems() {
        Vector<CardRecord> nativeCards = new Vector<CardRecord>();
        int size = 1;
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

        CardItem[] cards = new CardItem[size];
        cards[0] = createCashItem();

        int k = 1;
        for (int i = 0; i < nativeCards.size(); i++) {
            cards[k++] = new NativeCard(nativeCards.elementAt(i));
        }

        if (AppSettings.googlePayEnabled) {
            cards[cards.length - 1] = new GooglePayCard();
        }

        return cards;
    }

    private void addCard() {
        cardPresenter.addCard();
    }

    private void closeScreen() {
        detachPresenter();
    }

    public CardItem createCashItem() {
        return new SavedCard(
                "",
                getString(R.string.bank_cards__cash),
                BankCardStatus.ACTIVE
        );
    }

    @Override
    public void onAddClicked() {
        addCard();
    }

    @Override
    public void onDeleteClicked(CardItem card) {
        // Cards with an empty id get no dialog, and nothing is deleted.
        if (card.getCardId().equalsIgnoreCase("")) {
            return;
        }

        // Any throwable while building or showing the dialog is reported rather than thrown.
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
            ((TextView) dialogContent.findViewById(R.id.message)).setText(R.string.bank_cards__delete_query);
            ((ImageView) dialogContent.findViewById(R.id.icon)).setImageResource(R.drawable.question);

            final CardItem deleting = card;
            dialogBuilder.setView(dialogContent);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // On confirm, the card id goes to the presenter's deleteServerCard. An exception
                        // is only logged, and the dialog is dismissed either way.
                        cardPresenter.deleteServerCard(deleting.getCardId());
                    }
                    catch (Exception ex) {
                        Logger.logError(ex);
                    }
                    dialog.dismiss();

                }
            });
            dialogBuilder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } catch (Throwable ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public void onSelectClicked(CardItem card) {
        cardPresenter.selectCard(card);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__card_store, container, false);

        cardPresenter = (CardManageScreen) ScreenStack.getInstance().findScreen(CardManageScreen.class);
        cardList = (ListView) v.findViewById(R.id.listView);
        // Without a presenter, navigation and the close and add listeners are not set up; the list
        // below is still filled from local settings.
        if (cardPresenter == null) {
            ScreenStack.getInstance().reloadScreen(null);
        }
        else {
            setupNavigation(v);

            setClickListener(v, R.id.btnClose, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });
            setClickListener(v, R.id.btnAddCard, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCard();
                }
            });
        }

        // The adapter receives this fragment as its action listener, so its add, delete and select
        // callbacks come back to the overrides above.
        cardList.setAdapter(new BankCardAdapter(getActivity(), handler, buildItems(), AppSettings.showAddButton, this));
        cardList.setDivider(null);

        if (cardPresenter != null) {
            ScreenStack.getInstance().showProgress("");
            cardPresenter.fetchCardList();
        }

        return v;
    }

    @Override
    public String getTitle() {
        return "Мои банковские карты";
    }

    @Override
    protected void handleEvent(AppEvent event) {
        switch (event.code) {
            // Event code 73 only triggers a new fetch, and only when a presenter was found.
            case 73:
                if (cardPresenter != null) {
                    cardPresenter.fetchCardList();
                }
                break;
            case 74:
                // activeCards collects what the list shows: enabled native cards, then Google Pay
                // when enabled; after that the cash item is put at index 0 and fetched cards with
                // ACTIVE status are appended. With one enabled native card, Google Pay on and
                // fetched cards A (active) and B (not active), the list is cash, native, Google
                // Pay, A.
                Vector<CardItem> activeCards = new Vector<CardItem>();
                // The event data must be a CardItem array; any other type makes this cast throw.
                CardItem[] fetchedCards = (CardItem[])event.data;

                if (AppSettings.nativeCards != null) {
                    for (int i = 0; i < AppSettings.nativeCards.size(); i++) {
                        CardRecord nativeCard = AppSettings.nativeCards.elementAt(i);
                        if (nativeCard.isEnabled()) {
                            activeCards.add(new NativeCard(nativeCard));
                        }
                    }
                }
                if (AppSettings.googlePayEnabled) {
                    activeCards.add(new GooglePayCard());
                }

                CardItem[] items = new CardItem[fetchedCards.length + activeCards.size() + 1];

                int k = 1;
                for (int i = 0; i < activeCards.size(); i++) {
                    items[k++] = activeCards.elementAt(i);
                }

                items[0] = createCashItem();
                activeCards.insertElementAt(items[0], 0);
                for (int i = 0; i < fetchedCards.length; i++) {
                    items[k++] = fetchedCards[i];
                    if (fetchedCards[i].getStatus() == BankCardStatus.ACTIVE) {
                        activeCards.add(fetchedCards[i]);
                    }
                }

                cards = activeCards.toArray(new CardItem[activeCards.size()]);

                cardList.setAdapter(new BankCardAdapter(getActivity(), handler, cards, AppSettings.showAddButton, this));
                break;
            // Code 26 only redraws the current adapter; the cast holds because every adapter set
            // on this list is a BankCardAdapter.
            case 26:
                ((BankCardAdapter)cardList.getAdapter()).notifyDataSetChanged();
                ((BankCardAdapter)cardList.getAdapter()).notifyDataSetInvalidated();
                break;
        }

        // The base handler runs after the switch for every event code, including those not listed
        // here.
        super.handleEvent(event);
    }

    @Override
    protected void onBack() {
        detachPresenter();
    }
}
