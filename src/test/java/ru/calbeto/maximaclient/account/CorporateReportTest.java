package ru.calbeto.maximaclient.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.order.ui.BalanceOperationsFragment;
import app.order.ui.CorporateFragment;
import app.order.ui.CorporateReportFragment;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * A client's corporate account from the drawer: its balance, the last operations, and the trips
 * report for a chosen period and customer.
 */
public class CorporateReportTest extends AccountTestBase {

    @Test
    public void balanceOperationsAndTrips() throws Exception {
        logIn("9005550101");
        loadConfig();
        assertEquals(1, AppSettings.nativeCards.size());
        openDrawer();
        ViewGroup accounts = view(R.id.orgInfos);
        await(() -> accounts.getChildCount() == 1);
        accounts.getChildAt(0).performClick();
        await(() -> currentFragment() instanceof CorporateFragment);
        assertEquals("15000", text(R.id.corp_balance));

        click(R.id.corporateBalance);
        await(() -> currentFragment() instanceof BalanceOperationsFragment && ((ListView) view(R.id.list)).getCount() == 3);
        assertEquals("20000", ((TextView) row(R.id.list, R.id.info, "Пополнение счёта").findViewById(R.id.value)).getText().toString());
        click(R.id.btnClose);
        await(() -> currentFragment() instanceof CorporateFragment);

        click(R.id.btnCorporateShowTrips);
        await(() -> currentFragment() instanceof CorporateReportFragment);
        click(R.id.start);
        pickDate(2025, 5, 1, 0, 0);
        click(R.id.until);
        pickDate(2025, 5, 30, 23, 59);
        click(R.id.customers);
        AlertDialog customers = (AlertDialog) ShadowDialog.getLatestDialog();
        customers.getListView().performItemClick(customers.getListView().getChildAt(0), 0, 0);
        customers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Заказчики: Отдел продаж", text(R.id.customers_list));
        click(R.id.refresh);
        await(() -> ((ListView) view(R.id.trips)).getCount() == 2);
        assertNotNull(row(R.id.trips, R.id.addrTo, "Курский вокзал"));
        assertEquals("640", text(R.id.summ));

        click(R.id.export); // shown with the trips
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String exported = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(3, exported.split("\n").length);
        assertTrue(exported, exported.contains("Курский вокзал"));
    }

    void pickDate(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
