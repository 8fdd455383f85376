package ru.calbeto.maximaclient.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.BonusHistoryFragment;
import app.order.ui.ContactsSelectorFragment;
import app.order.ui.ReferralFragment;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The referral page from the drawer: the own code and its link shared; friends picked from the
 * phone book (the contacts permission asked first) are invited, and the SMS goes to every one
 * the server accepted, the one already riding is reported, and the page comes back once it is
 * sent. Without the permission no contact is read; back twice from the bonus history leads to the
 * map.
 */
public class ReferralTest extends AccountTestBase {

    @Test
    public void shareCodeAndInviteContacts() throws Exception {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        logIn("9005556677");
        click(R.id.btnRef);
        await(() -> currentFragment() instanceof ReferralFragment);
        String code = text(R.id.my_promo_code_value);
        assertTrue(code, code.startsWith("R" + UserSession.getInstance().getId()));

        click(R.id.btn_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://" + address + "/clientapi_2/ping?ref=" + code, share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btnFrends);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> currentFragment() instanceof ContactsSelectorFragment && ((ListView) view(R.id.items)).getCount() == 3);

        ListView contacts = view(R.id.items);
        for (int i = 0; i < 3; i++) {
            contacts.performItemClick(null, i, i);
        }
        click(R.id.btnSend);
        AlertDialog askName = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) askName.findViewById(R.id.reason)).setText("Анна");
        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals(new HashSet<>(Arrays.asList("+7 900 111-22-33", "+7 900 222-33-44")),
                new HashSet<>(Arrays.asList(sms.getStringExtra("address").split(";"))));
        assertTrue(sms.getStringExtra("sms_body").contains(code));
        assertTrue(dialogMessage().contains("900 555-66-77 уже пользуется такси"));
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, new Intent());
        await(() -> currentFragment() instanceof ReferralFragment);
    }

    @Test
    public void noContactsWithoutPermission() throws Exception {
        logIn("9005556677");
        click(R.id.btnRef);
        await(() -> currentFragment() instanceof ReferralFragment);
        String rejected = activity.getString(R.string.request_permission_for__read_contacts__rejected);

        click(R.id.btnFrends);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> rejected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        click(R.id.btnFrends);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> rejected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(currentFragment() instanceof ReferralFragment);

        // back twice in a row from the bonus history: the page is asked for again, then left
        click(R.id.cmdBonusesHistory);
        await(() -> currentFragment() instanceof BonusHistoryFragment);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
    }

    /** The phone book: two friends and the user's own number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"Анна", "900 555-66-77"});
            rows.addRow(new Object[]{"Вера", "+7 900 111-22-33"});
            rows.addRow(new Object[]{"Глеб", "+7 900 222-33-44"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
