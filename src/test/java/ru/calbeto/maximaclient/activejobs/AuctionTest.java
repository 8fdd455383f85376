/*
 * Starts an auction order, waits until the offers list holds four rows and the third row's photo
 * has loaded as a bitmap, then checks that row's name, car and price texts. It then taps the row's
 * accept button and expects the active-order screen with the same driver name. Rows are built
 * straight from the list's adapter, so the checks do not depend on which rows the ListView has
 * laid out.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import app.order.ui.ActiveOrderFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 10: the drivers' offers of an auction order listed with their photos; one chosen drives.
 */
public class AuctionTest extends ActiveOrderTestBase {

    @Test
    public void offerIsChosen() throws Exception {
        startOrder(true);
        // The photo is part of the wait so the row is read only once its image is a bitmap, since
        // photos can arrive after the rows' texts.
        await(() -> {
            ListView offers = view(R.id.auction_infos_list);
            return offers != null && offers.getCount() == 4 && photo(offers, 2) != null;
        });
        ListView offers = view(R.id.auction_infos_list);
        View row = row(offers, 2);
        assertEquals("Сергей, Серый Киа Рио к456мн77, 170 ₽", ((TextView) row.findViewById(R.id.fio)).getText() + ", "
                + ((TextView) row.findViewById(R.id.car_info)).getText() + ", " + ((TextView) row.findViewById(R.id.price)).getText());
        row.findViewById(R.id.accept).performClick();
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        assertEquals("Сергей", text(R.id.fio));
    }

    static View row(ListView list, int position) {
        // Passing null as the view to reuse makes the adapter build a row for the position on each
        // call, whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static Object photo(ListView list, int position) {
        ImageView photo = row(list, position).findViewById(R.id.photo);
        // Any drawable that is not a BitmapDrawable yields null, so a placeholder image counts as
        // no photo yet and keeps the wait polling.
        return photo.getDrawable() instanceof BitmapDrawable ? photo.getDrawable() : null;
    }
}
