/*
 * Drives the edit path of a searching order. The first command of the more menu, confirmed in its
 * AlertDialog, opens the order summary, and the comment screen sets a comment on it. The price
 * field opens a list dialog whose item 1 replaces 160 with 210. The main button sends the update,
 * and the test waits for the search screen to show the new plan and for the order to carry the
 * comment.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.activeorder.ActiveOrderScreen;
import app.order.ui.CommentFragment;
import app.order.ui.ActiveOrderSearchAutoFragment;
import app.order.ui.OrderSummaryFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 14: the searching order edited from its menu: a comment and another price chosen on the
 * summary, the update sent.
 */
public class EditOrderTest extends ActiveOrderTestBase {

    @Test
    public void orderIsEditedAndSent() throws Exception {
        ActiveOrderScreen screen = startOrder(true);
        await(() -> currentFragment() instanceof ActiveOrderSearchAutoFragment);
        click(R.id.cmdMore);
        LinearLayout commands = view(R.id.llCommands);
        // The command is chosen by position, so reordering the menu changes which command this
        // test runs.
        commands.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        click(R.id.comment);
        await(() -> currentFragment() instanceof CommentFragment && view(R.id.comment_text) != null);
        type(R.id.comment_text, "С собакой");
        click(R.id.btnMain);
        // Back on the summary the price still reads 160, so the comment edit left the price
        // unchanged before it is changed below.
        await(() -> currentFragment() instanceof OrderSummaryFragment && text(R.id.price).equals("160 ₽"));
        assertEquals("С собакой", text(R.id.comment));
        click(R.id.price);
        AlertDialog prices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 and id 1 select the second price; the view argument is null, so the list's
        // click handling must not need it.
        prices.getListView().performItemClick(null, 1, 1);
        // Work posted by the item click is run before the summary's price is polled.
        idle();
        await(() -> currentFragment() instanceof OrderSummaryFragment && text(R.id.price).equals("210 ₽"));
        click(R.id.btnMain);
        // The plan is awaited along with the fragment so that the comment is checked only after
        // the update has reached the order.
        await(() -> currentFragment() instanceof ActiveOrderSearchAutoFragment && "210 ₽".equals(plan(screen)));
        assertEquals("С собакой", screen.getOrder().comment);
    }
}
