/*
 * Starts the app without the location permission and walks through the explanations the pickup
 * screen shows. Storage comes first and is denied. Location comes next: it is denied, shown again,
 * and then granted. answer waits for the dialog with the given explanation and presses its
 * positive button. It then returns a result for every requested permission as the system's
 * permission screen would. Once location is granted, a simulated fix is fed until the map fragment
 * shows that point's street.
 */
package ru.calbeto.maximaclient.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.order.ui.AddressFromMapFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Started without the location permission, the pickup screen asks for storage (the map's tiles),
 * then for location; the location request stays until it is granted, and the granted location
 * moves the pickup on the map.
 */
public class PermissionsTest extends AppTestBase {

    @Before
    @Override
    public void startApp() throws Exception {
        // Set before super.startApp, so the app starts without the location permission.
        locationGranted = false;
        super.startApp();
    }

    @Test
    public void pickupAsksForStorageThenLocationAndUsesTheGrantedLocation() throws Exception {
        ShadowActivity.PermissionsRequest storage = answer(R.string.request_permission_for__map, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));

        ShadowActivity.PermissionsRequest location = answer(R.string.request_permission_for__location, PackageManager.PERMISSION_DENIED);
        assertTrue(Arrays.asList(location.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The application is granted both location permissions before the granted answer, so
        // permission checks made after the result agree with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(R.string.request_permission_for__location, PackageManager.PERMISSION_GRANTED);
        // Once the request is granted, no dialog is left showing, so the location request is not
        // repeated.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The point that the pickup is expected to resolve to "Тверская улица, 7".
        Location fix = fix(55.7578, 37.6110);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        await(() -> {
            // The location is simulated again on every poll, so a listener registered after an
            // earlier poll still receives it.
            shadowOf(locations).simulateLocation(fix);
            return currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Тверская улица, 7");
        });
    }

    /** Agrees to the shown explanation and answers the system's request for the permissions. */
    ShadowActivity.PermissionsRequest answer(int explanation, int result) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(explanation).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This is the request the click started, and the length of its permission list sizes the
        // result array.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission gets the same result; for example, two location permissions denied give
        // {DENIED, DENIED}.
        Arrays.fill(results, result);
        // as the system answers: the result of the permission screen the request started
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Lets the activity handle the result, so the next dialog or the location update is queued
        // before the caller checks.
        idle();
        return request;
    }
}
