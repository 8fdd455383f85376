/*
 * Covers two paths through the cancel panel that the main button opens. On a searching order,
 * picking a listed reason closes the order screen and leaves the map address screen. On an order
 * that has reached Running, the free-text reason is refused with a toast and the order screen
 * stays on top of ScreenStack. reasons() returns the list only while its panel is shown, so
 * waiting on it also waits for the panel.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activeorder.ActiveOrderScreen;
import app.nav.stack.ScreenStack;
import app.order.ui.ActiveOrderFragment;
import app.order.ui.ActiveOrderSearchAutoFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.OrderStatus;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 12: the order cancelled with a reason from the server's list, or with one's own; a started
 * order refuses.
 */
public class CancelOrderTest extends ActiveOrderTestBase {

    @Test
    public void cancelledWithAReasonFromTheList() throws Exception {
        startOrder(true);
        await(() -> currentFragment() instanceof ActiveOrderSearchAutoFragment);
        click(R.id.btnMain);
        // The wait is on the row count so that a row is clicked only after all four reasons are in
        // the list.
        await(() -> reasons() != null && reasons().getChildCount() == 4);
        assertEquals("Изменились планы", reasonText(1));
        reasons().getChildAt(1).performClick();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        // A null from findScreen shows the order screen was taken off the stack, not merely
        // covered by the map screen.
        assertEquals(ScreenStack.getInstance().findScreen(ActiveOrderScreen.class), null);
    }

    /** A reason of one's own, typed in; the order started meanwhile, so it is not cancelled. */
    @Test
    public void aStartedOrderRefuses() throws Exception {
        ActiveOrderScreen screen = startOrder(false);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        click(R.id.btnMain);
        await(() -> reasons() != null && reasons().getChildCount() == 4);
        // Waiting for Running before the reason is sent makes the cancel request reach a started
        // order, which is the case the toast check below expects.
        await(() -> screen.getOrder().getStatus() == OrderStatus.Running);
        assertEquals("Другая причина", reasonText(3));
        reasons().getChildAt(3).performClick();
        // The free-text row opens an AlertDialog, which is taken as the latest dialog; its
        // R.id.reason field receives the typed text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.reason)).setText("Передумал");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the click is run first, so the refusal toast exists before it is read.
        idle();
        assertEquals(activity.getString(R.string.active_order__error__cancel_active_order), ShadowToast.getTextOfLatestToast());
        assertEquals(screen, ScreenStack.getInstance().getTop());
    }

    LinearLayout reasons() {
        View panel = view(R.id.cancel_order);
        // Null is returned when the panel is absent or hidden, which lets the waits above poll
        // safely before it opens.
        return panel != null && panel.isShown() ? view(R.id.cancel_order_list) : null;
    }

    String reasonText(int i) {
        // Each reason row keeps its label in a child tagged "text". Call this only after a wait
        // has seen the list, because reasons() may be null.
        return ((TextView) reasons().getChildAt(i).findViewWithTag("text")).getText().toString();
    }
}
