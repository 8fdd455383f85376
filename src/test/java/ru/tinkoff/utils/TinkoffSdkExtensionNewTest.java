/*
 * JUnit tests for the Kotlin companion TinkoffSdkExtensionNew, run against the AcquiringTerminal
 * test terminal, which setUp empties and refills before each test with one active card for
 * CUSTOMER. While payments are not allowed, init, charge and cancel must fail with the terminal's
 * decline code. Once payments are allowed, the calls return payment ids, charge records its
 * amount, and saved cards come back as CardItems and can be deleted.
 */
package ru.tinkoff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import app.payment.PaymentSdk;
import app.payment.card.CardItem;
import app.payment.card.BankCardStatus;
import app.payment.card.TinkoffCard;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import ru.tinkoff.acquiring.sdk.utils.Money;
import standin.acquiring.AcquiringTerminal;

public class TinkoffSdkExtensionNewTest {

    /**
     * Java reaches the Kotlin companion's functions through this instance.
     */
    private static final TinkoffSdkExtensionNew.Companion sdk = TinkoffSdkExtensionNew.Companion;
    private static final String CUSTOMER = "customer-1";

    @Before
    public void setUp() {
        // The terminal's state is static, so without this reset, cards and the payment switch
        // would carry over from one test into the next.
        AcquiringTerminal.reset();
        PaymentSdk.init(true, "terminal", "password", "key");
        AcquiringTerminal.addCard(CUSTOMER, new Card("card-1", "4000000000000333", "rebill-1", CardStatus.ACTIVE));
    }

    @Test
    public void declinedInitChargeAndCancelReachTheFailurePath() {
        // Payments are never allowed in this test, so every call must be declined.
        assertDeclined(() -> sdk.initPayment(false, Money.ofRubles(150.5).getCoins(), CUSTOMER, "order-1", ""));
        assertDeclined(() -> sdk.charge("rebill-1", 1L));
        assertDeclined(() -> sdk.cancel(1L));
    }

    @Test
    public void chargeAllowedByTheTestSucceeds() {
        // Uses the same terminal key that setUp gives to PaymentSdk.init.
        AcquiringTerminal.openTerminal("terminal");
        AcquiringTerminal.allowPayments(true);
        Long paymentId = sdk.initPayment(false, Money.ofRubles(150.5).getCoins(), CUSTOMER, "order-1", "");
        assertNotNull(paymentId);
        assertEquals(paymentId.longValue(), sdk.charge("rebill-1", paymentId));
        assertEquals(paymentId.longValue(), sdk.cancel(paymentId));
    }

    @Test
    public void chargeRegistersTheAmountAndBindsTheTestCardWithoutRebillId() {
        AcquiringTerminal.allowPayments(true);
        long paid = sdk.charge("rebill-1", 15050L, CUSTOMER, "order-1");
        // Money.ofRubles(150.5) in the other tests gives the same 15050 coins.
        assertEquals(Long.valueOf(15050L), AcquiringTerminal.amount(paid));

        // customer-2 has no saved card, and a null rebill id makes the charge bind the test card,
        // checked below by its pan.
        paid = sdk.charge(null, 15050L, "customer-2", "order-2");
        assertEquals(Long.valueOf(15050L), AcquiringTerminal.amount(paid));
        assertEquals("4300000000000777", sdk.getCards("customer-2")[0].getPan());
    }

    @Test
    public void cardsGivenComeBackAsCardItemsAndCanBeDeleted() {
        AcquiringTerminal.addCard(CUSTOMER, new Card("card-2", "5555000000005555", "", CardStatus.ACTIVE));
        AcquiringTerminal.addCard("other", new Card("card-3", "4300000000000777", "rebill-3", CardStatus.ACTIVE));

        Card[] cards = sdk.getCards(CUSTOMER);
        // Expects one card, because card-2 has an empty rebill id and card-3 belongs to another
        // customer.
        assertEquals(1, cards.length);
        CardItem item = new TinkoffCard(cards[0]);
        assertEquals("card-1", item.getCardId());
        assertEquals("4000000000000333", item.getPan());
        assertEquals(BankCardStatus.ACTIVE, item.getStatus());
        // Card id and rebill id are joined by a newline.
        assertEquals("card-1\nrebill-1", item.getRequestBody());

        assertTrue(sdk.deleteCard("card-1", CUSTOMER));
        assertEquals(0, sdk.getCards(CUSTOMER).length);
    }

    private static void assertDeclined(Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // passes fails the test.
            fail("declined payment passed");
        } catch (AcquiringSdkException e) {
            // A cause of any other type throws ClassCastException and fails the test.
            AcquiringApiException cause = (AcquiringApiException) e.getCause();
            assertFalse(cause.getResponse().isSuccess());
            assertEquals(AcquiringTerminal.ERROR_DECLINED, cause.getResponse().getErrorCode());
        }
    }
}
