/*
 * Starts a searching order, requests its cost through the service proxy and saves the reply's
 * allowed prices in CacheManager under the order's key. The server then proposes a price, and the
 * custom-price panel appears with its selector at 160 while the plan shown moves to the proposed
 * 170. One plus step moves the selector to 210, which becomes the plan once the change is sent.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import app.activeorder.ActiveOrderScreen;
import app.api.response.TariffResponse;
import app.net.IdGenerator;
import app.order.ui.ActiveOrderSearchAutoFragment;
import core.client.app.config.CacheManager;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * Job 11: while the car is searched for, the dispatcher's price is confirmed and the client offers
 * a higher one of the order's prices, which the server takes once confirmed too.
 */
public class ChangePriceTest extends ActiveOrderTestBase {

    @Test
    public void priceProposalConfirmedAndOfferChanged() throws Exception {
        ActiveOrderScreen screen = startOrder(true);
        // the order's prices, kept under its key as the order wizard keeps them
        long id = IdGenerator.nextLongId();
        // The reply is stored in the base class's replies map under the generated id, so the wait
        // polls for that id.
        MaximaClientServiceProxy.getInstance().requestOrderCost(id, order, null);
        await(() -> replies.containsKey(id));
        // The price list has to be saved before the search screen shows, so the custom-price
        // control finds the allowed prices when the proposal arrives.
        CacheManager.getInstance().savePriceList(order.getKey(), new PriceList(TariffResponse.wrap(replies.get(id).data).allowPrices));
        await(() -> currentFragment() instanceof ActiveOrderSearchAutoFragment);

        server.proposePrice(order.getKey().number, 170);
        await(() -> view(R.id.customPrice) != null && view(R.id.customPrice).getVisibility() == View.VISIBLE);
        // The selector starts at the lowest allowed price, 160, not at the 170 the server
        // proposed.
        assertEquals("160", text(R.id.customPriceEx_Selected));
        await(() -> "170 ₽".equals(plan(screen)));
        click(R.id.customPriceEx_PlusBtn);
        // The plus button moves to the next allowed price, 160 to 210, not by a fixed amount.
        assertEquals("210", text(R.id.customPriceEx_Selected));
        click(R.id.btnChangeCustomPrice);
        await(() -> "210 ₽".equals(plan(screen)));
    }
}
