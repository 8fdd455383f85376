package ru.calbeto.maximaclient.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.order.ui.BonusHistoryFragment;
import app.order.ui.PromoCodeFragment;
import app.order.ui.ReferralFragment;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * A promo code entered from the drawer credits bonuses: the balance shows them, the referral page
 * the bonuses that an invitation gives, and the bonus history lists the credit.
 */
public class BonusHistoryTest extends AccountTestBase {

    @Test
    public void promoCreditInBalanceAndHistory() throws Exception {
        logIn("9005556677");
        click(R.id.btnPromo);
        await(() -> currentFragment() instanceof PromoCodeFragment);
        type(R.id.etPromoCode, "START");
        click(R.id.confirm);
        await(() -> !UserSession.getInstance().isPromoAvailable());
        MaximaClientServiceProxy.getInstance().requestClientInfo(); // the service's periodic refresh
        openDrawer();
        await(() -> text(R.id.drawerBonusesValue).equals("100"));

        click(R.id.btnRef);
        await(() -> currentFragment() instanceof ReferralFragment);
        assertEquals("100", text(R.id.myBonuses));
        assertEquals("Вы получите 50 бонусов за каждого приглашённого друга", text(R.id.textBonusWin));
        assertEquals("Ваш друг получит 50 бонусов на первую поездку", text(R.id.textBonusFriend));
        click(R.id.cmdBonusesHistory);
        await(() -> currentFragment() instanceof BonusHistoryFragment && row(R.id.items, R.id.comment, "Промокод START") != null);
        assertEquals("100", ((android.widget.TextView) row(R.id.items, R.id.comment, "Промокод START").findViewById(R.id.pos_delta)).getText().toString());
    }
}
