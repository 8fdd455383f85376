/*
 * Drives the app's main screen: an osmdroid map showing the user's position, per-id markers and
 * anonymous object icons, a navigation drawer, and one container whose fragment is swapped as
 * screens change. ScreenStack decides which screen is current. Screen ids reach dispatchAction,
 * whose open methods go through showFragment; that method parks the fragment in pendingFragment
 * while the app is inactive, and onResume shows it. Service events enter onEvent, are handed to
 * the attached fragments first, and are then switched on their code to move the map, show dialogs,
 * request permissions or place calls. The static lastPoint and the AppSettings flags carry state
 * between these paths.
 */
package ru.calbeto.maximaclient.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.MapObject;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.model.TextPair;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.calbeto.maximaclient.ui.controls.FragmentHost;

import app.util.ErrorReporter;
import app.common.ShareUtils;
import app.util.StringUtils;
import lib.VersionCompareResult;
import lib.VersionUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;
import lib.task.DelayedTask;
import lib.task.TaskRunner;
import app.analytics.AnalyticsManager;
import app.event.AppEvent;
import app.event.DirectCallEvent;
import app.event.DriverCallEvent;
import app.event.MapObjectsEvent;
import app.event.FitPointsEvent;
import app.event.MessagesConfirmEvent;
import app.event.MapMarkerCommand;
import app.event.DialogEvent;
import app.event.MoveMapEvent;
import app.event.PermissionRequestEvent;
import app.event.PermissionResultEvent;
import app.event.PriceInfoEvent;
import app.event.ProgressEvent;
import app.event.ShowScreenEvent;
import geocoder.Geocoder;
import app.image.ImageProvider;
import ui.images.ImageSource;
import app.payment.PaymentSdk;
import taxi.client.core.regions.RegionInfo;
import taxi.client.core.regions.RegionLookup;
import app.order.ui.CompletedOrderFragment;
import app.order.ui.ActiveOrderSearchAutoFragment;
import app.order.ui.AddressEditFragment;
import app.order.ui.PromoCodeFragment;
import app.order.ui.AddressListFragment;
import app.order.ui.AddressSearchFragment;
import app.order.ui.OrderSummaryFragment;
import app.order.ui.BalanceOperationsFragment;
import app.order.ui.BankCardsFragment;
import app.order.ui.BaseFragment;
import app.order.ui.ActivationCodeFragment;
import app.order.ui.BonusHistoryFragment;
import app.order.ui.ServiceDeskMessagesFragment;
import app.order.ui.CardStoreFragment;
import app.order.ui.CommentFragment;
import app.order.ui.OrderPreferencesFragment;
import app.order.ui.ContactsSelectorFragment;
import app.order.ui.CreateInProgressFragment;
import app.order.ui.DateTimePickerFragment;
import app.order.ui.EmailFragment;
import app.order.ui.CorporateReportFragment;
import app.order.ui.TimeAndOptionsFragment;
import app.order.ui.AddressConfirmationFragment;
import app.order.ui.PhoneRegistrationFragment;
import app.order.ui.CancelReasonFragment;
import app.order.ui.CardLinkFragment;
import app.order.ui.LoadingFragment;
import app.order.ui.AddressMapFragment;
import app.order.ui.AddressFromSearchFragment;
import app.order.ui.ActiveOrderFragment;
import app.order.ui.NewsFragment;
import app.order.ui.OrderOptionsFragment;
import app.order.ui.OrderStatus;
import app.order.ui.OrdersHistoryFragment;
import app.order.ui.CorporateFragment;
import app.order.ui.FioFragment;
import app.order.ui.WebViewFragment;
import app.order.ui.ReferralFragment;
import app.order.ui.ServiceDeskMessageFragment;
import app.order.ui.SettingsFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.ServiceDeskAnswersFragment;
import app.order.ui.ServiceDeskLoadingFragment;
import app.order.ui.TariffSelectorFragment;
import app.order.ui.ThemeSelectFragment;
import app.order.ui.TutorialFragment;
import app.order.ui.UserPriceFragment;
import app.nav.model.ScreenFlags;
import app.nav.stack.ScreenStack;
import app.activeorder.ActiveOrderScreen;
import app.activeorder.BaseScreen;
import app.activeorder.SelectionScreen;
import app.activeorder.MenuScreen;
import app.activeorder.CreateOrderPresenter;
import app.activeorder.OrderStep;
import app.activeorder.ReportScreen;
import app.activeorder.UrlScreen;
import app.util.AppInfo;
import app.util.DoubleUtils;
import app.util.MapTypeParser;
import app.net.HttpClient;
import app.net.IdGenerator;

/**
 * Registers itself as ErrorReporter's listener in onCreate, so onLog can toast verbose messages.
 * As FragmentHost, it receives registerFragment from fragments, which reapplies the pin and header
 * settings.
 */
public class MainActivityOsmNew extends ActivityBaseServiceConnected implements ErrorReporter.Listener, FragmentHost {

    /**
     * Static, so it outlives any one instance of the activity. onResume and event code 15 set it
     * to null, so the next location is never treated as unchanged. onAboutClick and
     * openBecomeDriverScreen read it for their billing lookup.
     */
    static GeoPoint lastPoint;
    /**
     * Map tiles are downloaded only while this is true; runs without a network (the tests) clear it
     * before the activity starts.
     */
    public static boolean useMapDataConnection = true;
    private TextView ordersTextView;
    private View ordersHistoryView;
    private View makeCallView;
    View containerView;
    TextView pinText;
    View pinView;
    /**
     * True from an ACTION_DOWN on the container until the map sees ACTION_UP or ACTION_CANCEL.
     * isTouching returns it to the re-centering rule in updateMyLocation.
     */
    boolean touchActive;
    private MapView mapView;
    private IMapController mapController;
    /**
     * Holds the anonymous icons added by addMapObject. They carry no id, so only clearMapObjects
     * removes them.
     */
    ItemizedIconOverlay<OverlayItem> markerOverlay;
    /**
     * Folder for the Marker objects keyed in markers. updateObjectMarker puts it back on the map
     * if something took it off.
     */
    FolderOverlay locationOverlay;
    SimpleLocationOverlay myLocationOverlay;                   //the user's own position
    /**
     * Supplies the default marker drawable for markerOverlay when the overlay is built in
     * onCreate.
     */
    ImageProvider imageProvider;
    private boolean mapTouched;
    View waitingIndicator;
    TextView waitingMessage;            //Waiting text
    TextView bonusesValue;
    InputMethodManager inputMethodManager;
    /**
     * Compared with the request code of each PermissionResultEvent (code 49). A matching grant
     * dials pendingCallPhone.
     */
    int callPermissionRequestCode;
    String pendingCallPhone;
    TextView orgNameView;
    View headerView;
    private DrawerLayout drawerLayout;
    LinearLayout customMenusLayout;
    LinearLayout orgInfosLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The fragment last passed to showFragment while active. It receives events when the fragment
     * manager lists no fragments, and onKeyDown offers it back presses.
     */
    BaseFragment currentFragment;
    /**
     * Only the latest fragment requested while inactive is kept; a second request before onResume
     * overwrites the first.
     */
    BaseFragment pendingFragment;
    private View newOrderView;
    private View registerView;
    View promoView;
    private View refView;
    private View serviceDeskView;
    private View bankCardsView;
    private View ordersView;
    /**
     * Time of the last touch-down on the container. Zero means no touch yet, which keeps the
     * 15-second clause of the re-centering rule from firing.
     */
    long touchTime = 0L;
    /**
     * Set true by the first touch-down on the container and not cleared anywhere in this class.
     * While it is false, every new distinct location re-centers the map.
     */
    boolean mapFollowing = false;
    /**
     * Mirrors the visibility of the waiting indicator. While true, the back key goes straight to
     * the exit dialog.
     */
    boolean waitingShown = false;
    /**
     * Makes updateRegionSearchMode load RegionLookup data only once per activity instance.
     */
    boolean regionsLoaded = false;
    /**
     * Start of the 5000 ms window that checkRegion uses to drop repeated region checks.
     */
    long lastRegionCheckTime = 0L;
    /**
     * Explanation dialogs held open while dependent permissions are pending, keyed by request
     * code. onRequestPermissionsResult reshows or removes them.
     */
    HashMap<Integer, PendingPermissionDialog> permissionDialogs = new HashMap<>();
    /**
     * Guards updateDrawerState so custom menu rows are inflated once; repeated calls would
     * otherwise append duplicate rows to the same layout. orgInfosAdded does the same for the card
     * rows.
     */
    Boolean customMenusAdded = Boolean.FALSE;
    Boolean orgInfosAdded = Boolean.FALSE;
    /**
     * Cleared by event code 15. While it is false, the next distinct location re-centers the map
     * and sets it again.
     */
    boolean followPosition = false;
    /**
     * Id of the latest callback request. requestCall replaces it with a fresh IdGenerator value
     * before each request.
     */
    long callRequestId = 0L;
    HashMap<Integer, OverlayItem> overlayItems = new HashMap<>();
    /**
     * At most one Marker per caller-chosen id. updateObjectMarker swaps the old marker out, and
     * clearMapObjects empties the whole map.
     */
    HashMap<Integer, OverlayWithIW> markers = new HashMap<>();
    /**
     * Read when a marker is replaced: a stored false keeps the new marker's info window closed,
     * while a missing entry lets it open.
     */
    HashMap<Integer, Boolean> markerInfoShown = new HashMap<>();

    private void doNothing() {

    }

    /**
     * Maps a screen id from ScreenStack or a ShowScreenEvent to the method that builds and shows
     * its fragment. Some ids share a target (10 and 18, 34 and 36), 38 opens only in driver mode,
     * and 9 changes nothing. Release builds ignore an unknown id silently, and debug builds toast
     * it with the id. onActionDone runs after every id, known or not.
     */
    private void dispatchAction(int action) {
        switch (action) {
            case 0:
                openAddressFromMapScreen();
                break;
            case 210: //editing the pickup address on the map
                openAddressEditScreen();
                break;
            case 250: //destination picked on the map
                openAddressMapScreen();
                break;
            case 3701:
                openCardLinkScreen();
                break;
            case 4:
                openDrawerNewsScreen();
                break;
            case 5:
                openPhoneRegistrationScreen();
                break;
            case 6:
                openAddressListScreen();
                break;
            case 7:
                openSettingsScreen();
                break;
            case 8:
                openAboutScreen();
                break;
            case 9:
                doNothing();
                break;
            case 10:
            case 18:
                openNewsScreen();
                break;
            case 11:
                openOrderSummaryScreen();
                break;
            case 12:
                openOrderCommentScreen();
                break;
            case 13:
                openDateTimePickerScreen();
                break;
            case 14:
                openCommentScreen();
                break;
            case 15:
                openCarSearchScreen();
                break;
            case 16:
                openActiveOrderScreen();
                break;
            case 17:
                openCompletedOrderScreen();
                break;
            case 21:
                openAddressFromSearchScreen();
                break;
            case 22:
                openActivationCodeScreen();
                break;
            case 23:
                openTimeAndOptionsScreen();
                break;
            case 24:
                openAddressConfirmationScreen();
                break;
            case 25:
                openAddressToSearchScreen();
                break;
            case 26:
                openCancelReasonScreen();
                break;
            case 27:
                openOrderOptionsScreen();
                break;
            case 28:
                openSupportScreen();
                break;
            case 29:
                openReferralScreen();
                break;
            case 30:
                openContactsSelectorScreen();
                break;
            case 31:
                openServiceDeskMessagesScreen();
                break;
            case 33:
                openServiceDeskAnswersScreen();
                break;
            case 34:
            case 36:
                openWebViewScreen();
                break;
            case 35:
                openPromoCodeScreen();
                break;
            case 37:
                openBankCardsScreen();
                break;
            case 38:
                if (AppSettings.driverMode) //driver's mode only
                    openTutorialScreen();
                break;
            case 39:
                openTariffSelectorScreen();
                break;
            case 40:
                openUserPriceScreen();
                break;
            case 41:
                openOrderPreferencesScreen();
                break;
            case 42:
                openReceiptScreen();
                break;
            case 43:
                openThemeSelectScreen();
                break;
            case 44:
                openServiceDeskMessageScreen();
                break;
            case 45:
                openServiceDeskLoadingScreen();
                break;
            case 46:
                openLoadingScreen();
                break;
            case 47:
                openCorporateScreen();
                break;
            case 48:
                openCorporateReportScreen();
                break;
            case 49:
                openBalanceOperationsScreen();
                break;
            case 50:
                openOrdersHistoryScreen();
                break;
            case 51:
                openEmailScreen();
                break;
            case 52:
                openFioScreen();
                break;
            case 53:
                openBonusHistoryScreen();
                break;

            default:
                if (AppSettings.isDebug(this))
                    showMessage(getString(R.string.cannot_show_view) + ": id=" + action);
                break;
        }
        onActionDone();
    }

    private void openBankCardsScreen() {
        try {
            // paymentType 1 picks CardStoreFragment; any other value picks BankCardsFragment. As
            // in the other open methods, an exception from showFragment is reported rather than
            // thrown, and it skips closeDrawers, so the drawer stays open on failure.
            showFragment(AppSettings.paymentType == 1 ? CardStoreFragment.newInstance() : BankCardsFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openWebViewScreen() {
        try {
            showFragment(WebViewFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openCardLinkScreen() {
        try {
            showFragment(CardLinkFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * Recomputes drawer entry visibility from the session, the stored client id, AppSettings and
     * the screens on ScreenStack. It then fills the one-time custom rows and the contact block. It
     * runs from onCreate and for event codes 42 and 26, so it has to tolerate repeated calls,
     * which the added-flags provide for the inflated rows.
     */
    private void updateDrawerState() {
        ScreenStack store = ScreenStack.getInstance();
        // A guest here is someone not logged in who has either no stored client_id above 0 or is
        // in driver mode. Example: not logged in, client_id 17, passenger mode; the else branch
        // runs and the register entry hides.
        if (!UserSession.getInstance().isLoggedIn()
                && (prefs.getInt("client_id", 0) <= 0 || AppSettings.driverMode)) {
            registerView.setVisibility(View.VISIBLE);
            setViewVisibility(ordersHistoryView, View.GONE);
            if (AppSettings.driverMode && !UserSession.getInstance().isLoggedIn())
                newOrderView.setVisibility(View.GONE);
            ordersView.setVisibility(View.GONE);
        }
        else {
            registerView.setVisibility(View.GONE);
            if (AppSettings.allowHistory && ScreenStack.getInstance().findScreen(ActiveOrderScreen.class) == null)
                setViewVisibility(ordersHistoryView, View.VISIBLE);
            else
                setViewVisibility(ordersHistoryView, View.GONE);
            if (AppSettings.driverMode && !StringUtils.isEmpty(UserSession.getInstance().getUid()))
                newOrderView.setVisibility(View.VISIBLE);
        }

        // This overrides whatever the branches above set for newOrderView. Any ActiveOrderScreen
        // or MenuScreen on the stack, or a driver who is not logged in, hides it; otherwise it
        // shows.
        if (store.findScreen(ActiveOrderScreen.class) != null || store.findScreen(MenuScreen.class) != null
                || AppSettings.driverMode && !UserSession.getInstance().isLoggedIn())
            newOrderView.setVisibility(View.GONE);
        else
            newOrderView.setVisibility(View.VISIBLE);

        // && binds tighter than ||, so the test reads: passenger mode without allowServiceDesk, or
        // no desk URL, or not logged in. In driver mode, allowServiceDesk is not consulted.
        if (!AppSettings.driverMode && !AppSettings.allowServiceDesk || StringUtils.isEmpty(AppSettings.serviceDeskUrl) || !UserSession.getInstance().isLoggedIn())
            setViewVisibility(serviceDeskView, View.GONE);
        else
            setViewVisibility(serviceDeskView, View.VISIBLE);
        if (PaymentSdk.isAvailable() && UserSession.getInstance().isLoggedIn())
            setViewVisibility(bankCardsView, View.VISIBLE);
        else
            setViewVisibility(bankCardsView, View.GONE);
        if (!AppSettings.isBonusesEnabled() || !UserSession.getInstance().isLoggedIn())
            setViewVisibility(refView, View.GONE);
        else
            setViewVisibility(refView, View.VISIBLE);
        if (!UserSession.getInstance().isPromoAvailable())
            setViewVisibility(promoView, View.GONE);
        else
            setViewVisibility(promoView, View.VISIBLE);

        // Looked up on each call and null-checked, so layouts without the bonuses block still
        // work. INVISIBLE keeps the block's space reserved.
        final View bonusesInfo = findViewById(R.id.drawerBonusesInfo);
        if (bonusesInfo != null)
            bonusesInfo.setVisibility(AppSettings.isBonusesEnabled() ? View.VISIBLE : View.INVISIBLE);

        final TextView orgName = (TextView) findViewById(R.id.companyName);
        orgName.setText(AppSettings.companyName);

        // Each row shows the first text of its pair and opens the second as a link when clicked.
        Vector<TextPair> menuItems = AppSettings.customMenuItems;
        if (menuItems != null && menuItems.size() > 0 && !customMenusAdded) {
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < AppSettings.customMenuItems.size(); i++) {
                final TextPair item = AppSettings.customMenuItems.elementAt(i);
                View childView = inflater.inflate(R.layout.custom_menu_item, customMenusLayout, false);
                TextView idText = (TextView) childView.findViewById(R.id.idText);
                idText.setText(item.getFirst());
                //register event
                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = item.getSecond();
                        if (!StringUtils.isEmpty(url) && !url.toLowerCase().startsWith("http")) {
                            if (url.contains("://")) {
                                //open in browser
                                drawerLayout.closeDrawers();
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(myIntent);
                                return;
                            }
                            url = "http://" + url;
                        }
                        // replaceTop swaps the current screen for the URL screen, which is handed
                        // the present top. The drawer is not closed on this path.
                        ScreenStack.getInstance().replaceTop(new UrlScreen(ScreenStack.getInstance(), ScreenStack.getInstance().getTop(), item.getFirst(), url), false);
                    }
                });
                customMenusLayout.addView(childView);
            }
            customMenusAdded = Boolean.TRUE;
        }

        // Disabled cards get no row. Each enabled row replaces the top screen with a ReportScreen
        // for its card.
        Vector<CardRecord> infoItems = AppSettings.nativeCards;
        if (infoItems != null && infoItems.size() > 0 && !orgInfosAdded) {
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < AppSettings.nativeCards.size(); i++) {
                final CardRecord item = AppSettings.nativeCards.elementAt(i);
                if (!item.isEnabled())
                    continue;
                View childView = inflater.inflate(R.layout.custom_menu_item, orgInfosLayout, false);
                TextView idText = (TextView) childView.findViewById(R.id.idText);
                idText.setText(item.getTitle());
                //register event
                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenStack.getInstance().replaceTop(new ReportScreen(ScreenStack.getInstance(), ScreenStack.getInstance().getTop(), item), false);
                    }
                });
                orgInfosLayout.addView(childView);
            }
            orgInfosAdded = Boolean.TRUE;
        }

        // Runs last, so its register and orders settings override the visibility chosen above for
        // logged-in users and stored passenger clients.
        updateDrawerContact();
    }

    private void openBalanceOperationsScreen() {
        try {
            showFragment(BalanceOperationsFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * Switches the 2Gis address search mode depending on the service zone of the given point.
     */
    private void updateRegionSearchMode(LatLon point) {
        try {
            // Acts only while the order flow's MenuScreen is at its map-address step; otherwise
            // the geocoder settings keep their previous values.
            if (!isAddressFromMap())
                return;
            // Both geocoder globals are reset before each decision. A point outside every billing
            // zone therefore keeps no local geocoder left over from an earlier zone.
            Geocoder.useCached = false;
            Geocoder.cached = null;
            BillingInfo record = BillingRepository.getInstance().findByPoint(point);
            int status;
            if (record != null) {
                // With a record, its search mode picks the path, and modes 0 and 3 also get a
                // local geocoder built from the record's serverKey. No record counts as mode 0.
                status = record.getSearchMode();
                if (status == 0 || status == 3) {
                    Geocoder.cached = Geocoder.createLocal(record.serverKey, true);
                }
            }
            else {
                status = 0;
            }
            // Trace: mode 1 turns useCombined off. Mode 3, or any mode other than 0, 1 and 2,
            // turns useCached on. Modes 0 and 2 fall through to the region lookup below.
            if (status != 0 && status != 2) {
                if (status == 1) {
                    Geocoder.useCombined = false;
                }
                else {
                    Geocoder.useCached = true;
                }
            }
            else {
                // Region data loads on the first pass through this branch; later calls reuse it.
                if (!regionsLoaded) {
                    RegionLookup.load(this);
                    regionsLoaded = true;
                }
                boolean wasTwoGisMode = Geocoder.useCombined;
                RegionInfo region;
                boolean cityChanged;
                String cityName;
                String cityCode;
                // A point inside a known region turns useCombined on and passes the region's city
                // code to setRegionId, whose result says whether the city changed. A null point or
                // an unknown region turns useCombined off and reports no change.
                if (point != null && (region = RegionLookup.find(point.latitude, point.longitude)) != null) {
                    Geocoder.useCombined = true;
                    cityChanged = Geocoder.setRegionId(region.cityCode);
                    cityCode = region.cityCode;
                    cityName = region.cityName;
                }
                else {
                    Geocoder.useCombined = false;
                    cityChanged = false;
                    cityName = "";
                    cityCode = "";
                }
                // Only in test mode, a toast reports a city change or a flip of useCombined.
                // wasTwoGisMode holds the value from before the lookup for this comparison.
                if (AppSettings.testMode && (cityChanged || wasTwoGisMode != Geocoder.useCombined)) {
                    showToast(String.format("Изменился режим поиска по 2Gis: %s (%s - %s)",
                            "" + Geocoder.useCombined, cityCode, cityName));
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openLoadingScreen() {
        try {
            showFragment(LoadingFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void updateMyLocation(final double lat, final double lon) {
        // The body is posted to handler, so the overlay and the map change from that handler's
        // queue rather than inline in the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // An empty coordinate clears the position shown by myLocationOverlay but keeps
                // lastPoint, so the next real location is still compared with the old one.
                if (AddressUtils.isEmptyLocation(lat, lon)) {
                    myLocationOverlay.setLocation(null);
                }
                else {
                    // Coordinates that isAlmostEqualPrecise judges equal end the run early, before
                    // the final invalidate.
                    if (lastPoint != null && DoubleUtils.isAlmostEqualPrecise(lat, lastPoint.getLatitude()) && DoubleUtils.isAlmostEqualPrecise(lon, lastPoint.getLongitude()))
                        return; //no change
                    lastPoint = new GeoPoint(lat, lon);
                    myLocationOverlay.setLocation(new GeoPoint(lastPoint));
                    // re-center unless the user is looking around the map
                    if (!followPosition || !mapFollowing || !isTouching() && touchTime != 0L && System.currentTimeMillis() - touchTime > 15000L) {
                        followPosition = true;
                        mapController.setCenter(lastPoint);    //force position change
                        // The service state takes the location only at the map-address step, so at
                        // other steps its stored location does not follow the GPS.
                        if (isAddressFromMap())
                            MaximaClientServiceProxy.getInstance().getState().setLocation(new LatLon(lat, lon));
                        mapView.postInvalidate();
                        ScreenStack.getInstance().sendGeoLocation(lat, lon);
                    }
                }
                // Runs for both cleared and moved positions, so the dot vanishes or moves right
                // away.
                mapView.invalidate();
            }
        });
    }

    private void openCorporateScreen() {
        try {
            showFragment(CorporateFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openCorporateReportScreen() {
        try {
            showFragment(CorporateReportFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openCarSearchScreen() {
        try {
            // The fragment sets the map's zoom itself; another level set here made each zoom
            // reload the screen, whose fragment zoomed back, for ever.
            showFragment(ActiveOrderSearchAutoFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }

    }

    private void openCancelReasonScreen() {
        try {
            // Like the address, comment, time and option screens, this one leaves the drawer as it
            // is.
            showFragment(CancelReasonFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openSupportScreen() {
        try {
            showFragment(ServiceDeskLoadingFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openCompletedOrderScreen() {
        try {
            showFragment(CompletedOrderFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openActiveOrderScreen() {
        try {
            showFragment(ActiveOrderFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * OK calls exitApp, which clears AppSettings.running before the base class exits; Cancel only
     * closes the dialog. The back key shows this dialog when nothing else handles back, or while
     * the waiting indicator is up.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.question_exit_app);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivityOsmNew.this.exitApp();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void putDefaultInt(String key, int value) {
        // Writes only when the key is absent, so a value the user already chose survives. commit
        // writes synchronously before returning.
        if (!prefs.contains(key)) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    private void showMessageDialog(String message, int iconRes, String extraButtonText, final DialogEvent.Listener extraAction,
                                   String closeText, final DialogEvent.Listener closeAction) {
        // closeAction runs once whichever way the dialog closes. The close button calls dismiss,
        // which does not fire the cancel listener; back or an outside touch fires onCancel
        // instead. Exceptions from either action are logged, not rethrown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
            ((TextView) view.findViewById(R.id.message))
                    .setText(Html.fromHtml(message.replaceAll("\n", "<br></br>")));
            // Zero or a negative id leaves the layout's own icon in place.
            if (iconRes > 0) {
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconRes);
            }
            builder.setView(view);
            builder.setCancelable(true);
            // An empty closeText falls back to the common close string.
            builder.setNegativeButton(StringUtils.isEmpty(closeText) ? getString(R.string.common_text_close) : closeText,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DialogEvent.Listener action = closeAction;
                    if (action != null) {
                        try {
                            action.onClick();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogEvent.Listener action = closeAction;
                    if (action != null) {
                        try {
                            action.onClick();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            });
            // The positive button exists only with a non-empty label, and its action is separate
            // from closeAction.
            if (!StringUtils.isEmpty(extraButtonText)) {
                builder.setPositiveButton(extraButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DialogEvent.Listener action = extraAction;
                        if (action != null) {
                            try {
                                action.onClick();
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    }
                });
            }
            builder.create().show();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onActionDone() {
    }

    private void openPromoCodeScreen() {
        try {
            showFragment(PromoCodeFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openServiceDeskMessagesScreen() {
        try {
            showFragment(ServiceDeskMessagesFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * Pairs a shown explanation dialog with the dependent permissions that all have to be granted
     * before the dialog may close.
     */
    class PendingPermissionDialog {
        AlertDialog dialog;
        String[] permissions;

        public PendingPermissionDialog(AlertDialog dialog, String[] permissions) {
            this.dialog = dialog;
            this.permissions = permissions;
        }
    }

    /**
     * Sends a PermissionResultEvent to the service at once when every permission is already held.
     * Otherwise it asks the system directly, or first shows an explanation. The explanation is
     * chosen as soon as one missing permission is found while a description is given, or the
     * system advises a rationale for it; the loop stops there.
     */
    private void checkPermissions(final int requestCode, final String[] permissions, String description, String[] dependentPermissions) {
        boolean missing = false;
        boolean showRequest = false;
        for (int i = 0; i < permissions.length; i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missing = true;
                if (!StringUtils.isEmpty(description) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    showRequest = true;
                    break;  //enough
                }
            }
        }
        if (missing) {
            if (showRequest) {
                // Should we show an explanation?
                try {
                    // With dependent permissions, the dialog stays up: OK requests without
                    // dismissing, there is no Cancel button, and the dialog is stored under
                    // requestCode for onRequestPermissionsResult.
                    final boolean wait = dependentPermissions != null && dependentPermissions.length > 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(getString(R.string.empty));
                    builder.setMessage(description);
                    builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!wait)
                                dialog.dismiss();
                            ActivityCompat.requestPermissions(MainActivityOsmNew.this, permissions, requestCode);
                        }
                    });
                    // Cancel reports the request as refused with an empty grant array; the code 49
                    // handling in onEvent fails its length check on that array.
                    if (!wait) builder.setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MaximaClientServiceProxy.getInstance().submitPacket(new PermissionResultEvent(requestCode, permissions, new int[0]/*not granted*/));
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    final AlertDialog dialog = builder.create();
                    if (wait) {
                        permissionDialogs.put(requestCode, new PendingPermissionDialog(dialog, dependentPermissions));
                    }
                    dialog.show();
                } catch (Exception e) {
                    ErrorReporter.reportWithMessage(this, "Ошибка при показе запроса (checkPermission)", e);
                }
            }
            else {
                // No explanation is needed, so the system dialog is requested directly and its
                // answer comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            MaximaClientServiceProxy.getInstance().submitPacket(new PermissionResultEvent(requestCode, permissions, null /* all granted */));
        }
    }

    private void onBeforeMainScreen() {
    }

    private void checkRegion(final LatLon point) {
        // Works in driver mode only and is throttled to one scheduled check per 5000 ms. The time
        // is stamped before scheduling, so fixes at 0 s, 3 s and 6 s schedule checks at 0 s and 6
        // s. The work goes to TaskRunner as a DelayedTask instead of running inline.
        if (AppSettings.driverMode && point != null && System.currentTimeMillis() - lastRegionCheckTime > 5000L) {
            lastRegionCheckTime = System.currentTimeMillis();
            TaskRunner.getInstance().schedule(new DelayedTask() {
                @Override
                protected void run() {
                    MainActivityOsmNew.this.updateRegionSearchMode(point);
                }
            });
        }
    }

    private void checkStartIntent() {
        // Opens order details when the current intent carries the order-info extra and that extra
        // parses to a non-empty OrderKey. It runs from onCreate, onNewIntent and
        // onRestoreInstanceState.
        if (AppSettings.isDebug(this)) {
            Logger.debug("MainActivityOsmNew.checkStartIntent");
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("EXTRA_PARAM__OPEN_ORDER_INFO")) {
                OrderKey orderKey = OrderKey.parse(extras.getString("EXTRA_PARAM__OPEN_ORDER_INFO"));
                if (!OrderKey.isEmpty(orderKey)) {
                    ScreenStack.getInstance().openOrderInfo(orderKey);
                }
            }
        }
    }

    private void onBeforeStartScreen() {
    }

    private void openAddressMapScreen() {
        try {
            showFragment(AddressMapFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openAddressToSearchScreen() {
        try {
            showFragment(AddressSearchFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private boolean isAddressFromMap() {
        // True only while a MenuScreen is on the stack at its AddrFromMap step.
        // updateRegionSearchMode, updateMyLocation and the code 21 handling in onEvent depend on
        // it.
        final BaseScreen screen = ScreenStack.getInstance().findScreen(MenuScreen.class);
        if (screen == null)
            return false;
        return ((MenuScreen) screen).getStep() == OrderStep.AddrFromMap;
    }

    private void openOrderCommentScreen() {
        try {
            showFragment(CommentFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private boolean hasSeenIntro() {
        return prefs.getBoolean(AppSettings.prefSeenIntro, false);
    }

    private void openCommentScreen() {
        try {
            showFragment(CommentFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private boolean isAppUpdated() {
        String versionName = AppInfo.readVersionName(this);
        // Any comparison result other than Equal between the stored and the installed version
        // names counts as an update, so a downgrade counts too.
        return VersionUtils.compare(prefs.getString(AppSettings.prefAppVersion, ""), versionName, 2) != VersionCompareResult.Equal;
    }

    private void openDateTimePickerScreen() {
        try {
            showFragment(DateTimePickerFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openTimeAndOptionsScreen() {
        try {
            showFragment(TimeAndOptionsFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openOrderOptionsScreen() {
        try {
            showFragment(OrderOptionsFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * Uses the billing record for the last location. With no location, a zero location or no
     * record, the about screen gets an empty URL.
     */
    private void onAboutClick() {
        try {
            String title = "";
            GeoPoint point = lastPoint;
            // A position of exactly zero is skipped like a missing one, so it matches no billing
            // zone.
            if (point != null && !AddressUtils.isZero(point.getLatitude(), point.getLongitude())) {
                BillingInfo record = BillingRepository.getInstance().findByPoint(new LatLon(point.getLatitude(), point.getLongitude()));
                if (record != null)
                    title = record.getAboutUrl();
            }
            ScreenStack.getInstance().showAboutScreen(title);
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openOrderPreferencesScreen() {
        try {
            showFragment(OrderPreferencesFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    /**
     * Same lookup as onAboutClick; without a record the URL stays empty.
     */
    private void openBecomeDriverScreen() {
        try {
            String url = "";
            GeoPoint point = lastPoint;
            if (point != null && !AddressUtils.isZero(point.getLatitude(), point.getLongitude())) {
                BillingInfo record = BillingRepository.getInstance().findByPoint(new LatLon(point.getLatitude(), point.getLongitude()));
                if (record != null)
                    url = record.getBecomeDriverUrl();
            }
            ScreenStack.getInstance().showBecomeDriverScreen(url);
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openOrderSummaryScreen() {
        try {
            showFragment(OrderSummaryFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onPromoClick() {
        try {
            ScreenStack.getInstance().showPromoScreen();
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openTariffSelectorScreen() {
        try {
            showFragment(TariffSelectorFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onMakeCallClick() {
        try {
            drawerLayout.closeDrawers();
            // Requests a callback that is not tied to any order, by passing OrderKey.EMPTY to
            // requestCall.
            requestCall(OrderKey.EMPTY);
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openUserPriceScreen() {
        try {
            showFragment(UserPriceFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onBankCardsClick() {
        try {
            ScreenStack.getInstance().showBankCards();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openDrawerNewsScreen() {
        // Closes the drawer before showing the fragment. onBeforeMainScreen has an empty body.
        try {
            onBeforeMainScreen();
            drawerLayout.closeDrawers();
            showFragment(NewsFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onNewOrderClick() {
        try {
            // Drawer handlers like this one ask ScreenStack for a screen by id instead of calling
            // showFragment themselves.
            ScreenStack.getInstance().showScreen(3);
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openOrdersHistoryScreen() {
        try {
            showFragment(OrdersHistoryFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onNewsClick() {
        try {
            drawerLayout.closeDrawers();
            ScreenStack.getInstance().showScreen(5);
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void updateDrawerContact() {
        // Debug builds always show the name together with the uid. Release builds hide the name
        // line when the name is empty.
        if (AppSettings.isDebug(this))
            ((TextView) findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s\nuid = %s", UserSession.getInstance().getName(), UserSession.getInstance().getUid()));
        else {
            if (StringUtils.isEmpty(UserSession.getInstance().getName()))
                findViewById(R.id.tvDrawerContactFIO).setVisibility(View.GONE);
            else {
                findViewById(R.id.tvDrawerContactFIO).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s", UserSession.getInstance().getName()));
            }
        }

        ((TextView) findViewById(R.id.tvDrawerContactPhone)).setText(UserSession.getInstance().getPhone());
        // Hides the register entry for logged-in users, or for stored clients outside driver mode;
        // for them the orders entry shows while an order is open.
        if (UserSession.getInstance().isLoggedIn() || (prefs.getInt("client_id", 0) > 0 && !AppSettings.driverMode)) {
            registerView.setVisibility(View.GONE);
            ordersView.setVisibility(ScreenStack.getInstance().findScreen(ActiveOrderScreen.class) != null ? View.VISIBLE : View.GONE);
        }
        // The balance text is written only when bonuses are on and the layout has a bonuses value
        // view.
        if (AppSettings.isBonusesEnabled()) {
            if (bonusesValue != null)
                bonusesValue.setText("" + UserSession.getInstance().getBonusBalance());
        }

    }

    private void onOrdersClick() {
        try {
            drawerLayout.closeDrawers();
            ScreenStack.getInstance().showScreen(10);
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openReferralScreen() {
        try {
            showFragment(ReferralFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onOrdersHistoryClick() {
        try {
            drawerLayout.closeDrawers();
            ScreenStack.getInstance().showOrdersHistory();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openBonusHistoryScreen() {
        try {
            showFragment(BonusHistoryFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onReferralClick() {
        // Loads references through ScreenStack and, unlike most drawer handlers, does not close
        // the drawer.
        try {
            ScreenStack.getInstance().loadReferences();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openContactsSelectorScreen() {
        try {
            showFragment(ContactsSelectorFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onRegisterClick() {
        try {
            // Asks for the same screen id as the authorization prompt shown for event code 47.
            ScreenStack.getInstance().showScreen(2);
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openReceiptScreen() {
        try {
            showFragment(WebViewFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onServiceDeskClick() {
        try {
            drawerLayout.closeDrawers();
            ScreenStack.getInstance().showServiceDesk();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openPhoneRegistrationScreen() {
        try {
            showFragment(PhoneRegistrationFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onProfileClick() {
        try {
            ScreenStack.getInstance().showScreen(7);
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openActivationCodeScreen() {
        try {
            showFragment(ActivationCodeFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onTestClick(View view) {
        // Debug-only button bound in onCreate. It raises the zoom by one, toasts the old and new
        // levels, then empties the tile cache and the billing repository.
        try {
            Toast.makeText(this, "test", Toast.LENGTH_SHORT).show();
            int zoomLevel = mapView.getZoomLevel();
            int newZoomLevel = zoomLevel + 1;
            mapController.setZoom(newZoomLevel);
            Toast.makeText(this, zoomLevel + " -> " + newZoomLevel, Toast.LENGTH_SHORT).show();
            mapView.getTileProvider().clearTileCache();
            BillingRepository.getInstance().clear();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openAddressFromMapScreen() {
        // Catches Throwable rather than Exception and logs it before reporting; the
        // address-related open methods follow the same pattern.
        try {
            onBeforeStartScreen();
            drawerLayout.closeDrawers();
            showFragment(AddressFromMapFragment.newInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
            ErrorReporter.report(this, e);
        }
    }

    private void openServiceDeskAnswersScreen() {
        try {
            showFragment(ServiceDeskAnswersFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onFitPoints(Vector<LatLon> points) {
        zoomToPoints(points);
    }

    private void openServiceDeskMessageScreen() {
        try {
            showFragment(ServiceDeskMessageFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void onPriceInfo(String text, double value, String unit, String comment) {
    }

    private void openServiceDeskLoadingScreen() {
        try {
            showFragment(ServiceDeskLoadingFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openThemeSelectScreen() {
        try {
            showFragment(ThemeSelectFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openSettingsScreen() {
        try {
            drawerLayout.closeDrawers();
            onBeforeMainScreen();
            showFragment(SettingsFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void applyMapMode(SharedPreferences preferences) {
        // Reads the map mode, defaulting to 1 when unset, and picks the tile source: 2 selects
        // USGS_SAT, 3 and 4 select MAPNIK, and anything else selects osmdroid's default source. A
        // new TilesOverlay over the map's tile provider then replaces the current tiles overlay,
        // and a redraw is posted. Called from onCreate and for event code 81.
        int mapMode = preferences.getInt(AppSettings.KEY_YMAP_MODE, 1);
        OverlayManager overlayManager;
        TilesOverlay tilesOverlay;
        if (mapMode == 2) {
            mapView.setTileSource(TileSourceFactory.USGS_SAT);
            overlayManager = mapView.getOverlayManager();
            tilesOverlay = new TilesOverlay(mapView.getTileProvider(), this);
        } else if (mapMode == 3) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            overlayManager = mapView.getOverlayManager();
            tilesOverlay = new TilesOverlay(mapView.getTileProvider(), this);
        } else if (mapMode == 4) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            overlayManager = mapView.getOverlayManager();
            tilesOverlay = new TilesOverlay(mapView.getTileProvider(), this);
        } else {
            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
            overlayManager = mapView.getOverlayManager();
            tilesOverlay = new TilesOverlay(mapView.getTileProvider(), this);
        }
        overlayManager.setTilesOverlay(tilesOverlay);
        mapView.postInvalidate();
    }

    private void openEmailScreen() {
        try {
            drawerLayout.closeDrawers();
            showFragment(EmailFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void openAboutScreen() {
        openWebViewScreen();
    }

    private void openFioScreen() {
        try {
            drawerLayout.closeDrawers();
            showFragment(FioFragment.newInstance());
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    private void showRatingDialog(final String url) {
        try {
            // The dialog uses a custom layout with its own buttons, so each button handler
            // dismisses the dialog itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog__app_rating, null);
            builder.setView(view);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            view.findViewById(R.id.btnNoThanks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000, i.e. one week. It is added to the
                    // current time and stored as the earliest time to ask again; only the
                    // preference is written here.
                    try {
                        // ask again in a week
                        PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext()).edit()
                                .putLong(AppSettings.prefRateLaterTime, System.currentTimeMillis() + 604800000L)
                                .commit();
                        dialog.dismiss();
                    } catch (Exception e) {
                        ErrorReporter.report(MainActivityOsmNew.this, e);
                    }
                }
            });
            view.findViewById(R.id.btnGoToPlayMarket).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Dismisses first, opens url with ACTION_VIEW, and only then marks the app
                        // as rated. If starting the activity fails, the exception is caught and
                        // the rated flag stays unset.
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        MainActivityOsmNew.this.startActivity(intent);
                        PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext()).edit()
                                .putBoolean(AppSettings.prefRated, true).commit();
                    } catch (Exception e) {
                        ErrorReporter.report(MainActivityOsmNew.this, e);
                    }
                }
            });
            dialog.show();
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    private void openTutorialScreen() {
        try {
            showFragment(TutorialFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    public void updateObjectMarker(int id, LatLon point, int iconRes, Bitmap image, String title) {
        // Replaces the marker kept under id with a new Marker at point, or removes it when point
        // is empty. Event code 34 also calls this with no image and no title, so those markers get
        // no info window.
        try {
            // The folder overlay is put back if something removed it from the map, so its markers
            // are drawn again.
            if (!mapView.getOverlayManager().contains(locationOverlay)) {
                mapView.getOverlayManager().add(locationOverlay);
            }
            Overlay oldMarker = null;
            boolean showInfo = true;
            // The new marker's info window opens unless markerInfoShown holds false for this id.
            // The old window is closed before its marker leaves the folder.
            if (markers.containsKey(id)) {
                oldMarker = markers.get(id);
                if (markerInfoShown.containsKey(id)) {
                    showInfo = markerInfoShown.get(id).booleanValue();
                }
                ((Marker) oldMarker).closeInfoWindow();
            }
            locationOverlay.remove(oldMarker);
            // An empty point removes the id's entry and posts a redraw only if a marker existed
            // before; nothing new is drawn.
            if (AddressUtils.isEmptyPoint(point)) {
                if (oldMarker != null) {
                    markers.remove(Integer.valueOf(id));
                    mapView.postInvalidate();
                }
                return;
            }
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(point.latitude, point.longitude));
            // The anchor 0.5, 1.0 puts the bottom centre of the icon on the coordinate.
            marker.setAnchor(0.5F, 1.0F);
            // An unknown iconRes throws Resources.NotFoundException, which the catch below only
            // logs.
            marker.setIcon(getResources().getDrawable(iconRes));
            if (image != null) {
                marker.setImage(new BitmapDrawable(getResources(), image));
            }
            if (!StringUtils.isEmpty(title)) {
                marker.setTitle(title);
            }
            // Only a marker with an image or a title gets a DriverInfoWindow; bare icons have
            // none.
            if (image != null || !StringUtils.isEmpty(title)) {
                marker.setInfoWindow(new DriverInfoWindow(mapView));
                if (showInfo) {
                    marker.showInfoWindow();
                }
            }
            markers.put(id, marker);
            locationOverlay.add(marker);
            mapView.postInvalidate();
        } catch (Resources.NotFoundException e) {
            Logger.logError(getString(R.string.error_map__update_object_position), e);
        }
    }

    public void zoomToPoints(List<LatLon> points) {
        try {
            // A null or empty list does nothing. A single point only pans to it and keeps the
            // current zoom.
            if (points != null && points.size() != 0) {
                int size = points.size();
                if (size == 1) {
                    LatLon point = points.get(0);
                    mapView.getController().animateTo(new GeoPoint(point.latitude, point.longitude));
                    return;
                }
                // The start values are the extreme doubles, so the first point sets every bound.
                double maxLat = -Double.MAX_VALUE;
                double minLat = Double.MAX_VALUE;
                double minLon = Double.MAX_VALUE;
                double maxLon = -Double.MAX_VALUE;
                for (int i = 0; i < points.size(); i++) {
                    LatLon point = points.get(i);
                    double lat = point.latitude;
                    double lon = point.longitude;
                    maxLat = Math.max(lat, maxLat);
                    minLat = Math.min(lat, minLat);
                    maxLon = Math.max(lon, maxLon);
                    minLon = Math.min(lon, minLon);
                }
                // leave some margin around the points
                double latMargin = Math.abs(maxLat - minLat) / 6.0;
                // The margins are a sixth of the latitude span and 1/4.5 of the longitude span,
                // added on each side. Example: latitudes 55.0 to 55.6 and longitudes 37.0 to 37.9
                // give margins 0.1 and 0.2, so the box runs 54.9 to 55.7 by 36.8 to 38.1 and the
                // centre is 55.3, 37.45.
                double lonMargin = Math.abs(maxLon - minLon) / 4.5;
                double south = minLat - latMargin;
                double north = maxLat + latMargin;
                double east = maxLon + lonMargin;
                double west = minLon - lonMargin;
                // zoomToBoundingBox fits the zoom; the centre of the padded box is then animated
                // to separately.
                mapView.zoomToBoundingBox(new BoundingBoxE6(south, west, north, east));
                mapView.getController().animateTo(new GeoPoint((north + south) / 2.0, (east + west) / 2.0));
            }
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    public void addMapObject(LatLon point, int iconRes) {
        // Appends an icon with an empty title and snippet, centred on point, and re-adds the
        // overlay if it is absent. Items carry no id, so repeated calls stack up until
        // clearMapObjects.
        try {
            if (!mapView.getOverlayManager().contains(markerOverlay)) {
                mapView.getOverlayManager().add(markerOverlay);
            }
            OverlayItem item = new OverlayItem("", "", new GeoPoint(point.latitude, point.longitude));
            item.setMarker(getResources().getDrawable(iconRes));
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            markerOverlay.addItem(item);
            mapView.postInvalidate();
        } catch (Resources.NotFoundException e) {
            Logger.logError(getString(R.string.error_map__add_object), e);
        }
    }

    public void animateTo(LatLon point) {
        // Centres the map at once through setCenter and leaves the zoom unchanged.
        mapView.getController().setCenter(new GeoPoint(point.latitude, point.longitude));
    }

    void showFragment(BaseFragment fragment) {
        // hideKeyboard runs first, even when the fragment is only parked. Analytics receive a
        // from/to pair of screen titles, with an empty title for a missing side; the first
        // fragment shown, for example, logs an empty from-title.
        hideKeyboard();
        // AppSettings.isActive follows onStart, onResume and onPause. A fragment requested while
        // paused is therefore not committed until onResume replays it.
        if (!AppSettings.isActive()) {
            // shown later from onResume
            pendingFragment = fragment;
            return;
        }
        BaseFragment previous = this.currentFragment;
        String toName = "";
        String fromName = previous == null ? "" : previous.getTitle();
        this.currentFragment = fragment;
        if (fragment != null) {
            toName = fragment.getTitle();
        }
        if (this.currentFragment != null) {
            AnalyticsManager.getInstance().trackEvent(fromName, toName);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment sits in R.id.container. The transaction is not added
        // to the back stack, so back navigation goes through ScreenStack and onKeyDown.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        // The pin, header and full-screen flag follow the new fragment at once. registerFragment
        // applies the same settings again when the fragment attaches.
        applyFragmentSettings(fragment);
    }

    /**
     * pinText is hidden first and shown again only if the screen wants the pin (a modal map
     * screen). getLevel runs before these view changes and isVisible runs after them.
     */
    void applyFragmentSettings(Fragment fragment) {
        // Screens without ScreenFlags always get the header and clear mapTouched. For a
        // ScreenFlags screen, canGoBack true means full screen: the header hides and mapTouched
        // becomes true.
        if (fragment instanceof ScreenFlags) {
            pinText.setVisibility(View.GONE);
            ScreenFlags mapScreen = (ScreenFlags) fragment;
            mapScreen.getLevel();
            pinView.setVisibility(mapScreen.isModal() ? View.VISIBLE : View.GONE);
            pinText.setVisibility(mapScreen.isModal() ? View.VISIBLE : View.GONE);
            boolean fullScreen = mapTouched = mapScreen.canGoBack();
            View header = this.headerView;
            if (header != null) {
                header.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            }
            mapScreen.isVisible();
        } else {
            mapTouched = false;
            View header = this.headerView;
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
        }
    }

    void showKeyboard() {
        try {
            if (inputMethodManager != null) {
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
                // hideKeyboard in the next showFragment. It is triggered by event code 71 with a
                // Boolean true.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    void refreshState() {
        // Runs only while active, on a new thread, so the refresh calls stay off the caller's
        // thread. A failure is logged and also passed to showToast with the exception message.
        if (AppSettings.isActive()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenStack.getInstance().refreshTop();
                        MaximaClientServiceProxy.getInstance().refreshNow();
                    } catch (Exception e) {
                        Logger.logError(String.format(MainActivityOsmNew.this.getString(R.string.error), e.getMessage()), e);
                        MainActivityOsmNew activity = MainActivityOsmNew.this;
                        activity.showToast(String.format(activity.getString(R.string.error), e.getMessage()));
                    }
                }
            }).start();
        }
    }

    void openAddressConfirmationScreen() {
        try {
            showFragment(AddressConfirmationFragment.newInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
            ErrorReporter.report(this, e);
        }
    }

    void openAddressFromSearchScreen() {
        try {
            showFragment(AddressFromSearchFragment.newInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
            ErrorReporter.report(this, e);
        }
    }

    public void clearMapObjects() {
        try {
            // The folder's items are copied to an array first, so closing the info windows
            // iterates over a snapshot. The folder list is then emptied in place, along with both
            // id maps. No redraw is posted here; the code 21 handling invalidates afterwards.
            markerOverlay.removeAllItems();
            Object[] items = locationOverlay.getItems().toArray();
            if (items != null && items.length > 0) {
                for (Object item : items) {
                    ((OverlayWithIW) item).closeInfoWindow();
                }
            }
            locationOverlay.getItems().clear();
            markers.clear();
            overlayItems.clear();
        } catch (Exception e) {
            Logger.logError(getString(R.string.error_map__clear_objects), e);
        }
    }

    void openAddressEditScreen() {
        try {
            showFragment(AddressEditFragment.newInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
            ErrorReporter.report(this, e);
        }
    }

    void hideKeyboard() {
        try {
            // Needs a focused view for its window token; with nothing focused, it does nothing.
            if (inputMethodManager != null && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    void openAddressListScreen() {
        try {
            showFragment(AddressListFragment.newInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
            ErrorReporter.report(this, e);
        }
    }

    public void invalidateMap() {
        ViewGroup group = mapView;
        // Does nothing while mapView is null.
        if (group != null) {
            group.postInvalidate();
        }
    }

    @Override
    public void onLog(String message) {
        // Receives HttpClient log lines once onCreate sets this activity as HttpClient's logger.
        // They appear as toasts with an "m " prefix, through showToastAsync, only in verbose mode.
        if (AppSettings.isVerbose()) {
            showToastAsync("m " + message);
        }
    }

    @Override
    public void unregisterFragment(Fragment fragment) {
    }

    public boolean isTouching() {
        return touchActive;
    }

    @Override
    public void registerFragment(Fragment fragment) {
        // FragmentHost callback. It repeats the pin and header setup that showFragment applied, so
        // the settings hold again once the fragment registers itself.
        applyFragmentSettings(fragment);
    }

    public void dial(String phone) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still presses
            // call, so no call permission is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    @Override
    protected void exitApp() {
        AppSettings.running = false;
        super.exitApp();
    }

    @Override
    protected void onEvent(AppEvent event) {
        // Every event goes first to each BaseFragment the fragment manager holds, or to
        // currentFragment when it holds none. It then gets the code-specific handling below, and
        // finally reaches the base class. Code 25 and the early exits of code 21 return before the
        // base class sees the event.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onMessage(event);
                }
            }
        } else {
            BaseFragment current = this.currentFragment;
            if (current != null) {
                current.onMessage(event);
            }
        }
        // For code 29 location data in driver mode, region checks run in test mode, or when
        // fixedLat and fixedLon are zero. Code 27 feeds checkRegion outside test mode.
        if (AppSettings.driverMode && event.code == 29 && event.data != null
                && (AppSettings.testMode || AddressUtils.isZero(AppSettings.fixedLat, AppSettings.fixedLon))) {
            checkRegion((LatLon) event.data);
        }
        int type = event.code;
        if (type == 34) {
            MapMarkerCommand markerEvent = (MapMarkerCommand) event;
            updateObjectMarker(markerEvent.markerId, markerEvent.point, markerEvent.iconRes, null, null);
        } else if (type == 49) {
            PermissionResultEvent resultEvent = (PermissionResultEvent) event;
            // A grant for the call permission dials the number saved in pendingCallPhone. An empty
            // grant array, as the explanation's Cancel sends, fails the length check.
            if (resultEvent.requestCode == callPermissionRequestCode) {
                int[] grantResults = resultEvent.grantResults;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dial(pendingCallPhone);
                }
            }
        } else if (type == 71) {
            Object data = event.data;
            // Only a Boolean true opens the keyboard; false or any other data is ignored.
            if (data instanceof Boolean && (Boolean) data) {
                showKeyboard();
            }
        } else if (type == 81) {
            try {
                applyMapMode(prefs);
            } catch (Exception e) {
                ErrorReporter.report(this, e);
            }
        } else if (type == 64) {
            PriceInfoEvent priceEvent = (PriceInfoEvent) event;
            onPriceInfo(priceEvent.getText(), priceEvent.getValue(), priceEvent.getUnit(), priceEvent.getComment());
        } else if (type == 62) {
            onFitPoints(((FitPointsEvent) event).getPoints());
        } else if (type == 42) {
            updateDrawerState();
        } else if (type == 80) {
            showRatingDialog((String) event.data);
        } else if (type == 21) {
            // Objects are cleared first, so an event that is rejected afterwards still empties the
            // map. New icons are drawn only at the map-address step, or, when there is no
            // MenuScreen, while the active order is Created or Unknown.
            clearMapObjects();
            CreateOrderPresenter createScreen = (MenuScreen) ScreenStack.getInstance().findScreen(MenuScreen.class);
            if (createScreen != null) {
                if (createScreen.getStep() != OrderStep.AddrFromMap) {
                    return;
                }
            } else {
                ActiveOrderScreen activeScreen = (ActiveOrderScreen) ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
                if (activeScreen == null) {
                    return;
                }
                OrderInfo order = activeScreen.getOrder();
                if (order == null) {
                    return;
                }
                OrderStatus status = order.getStatus();
                if (status != OrderStatus.Created && status != OrderStatus.Unknown) {
                    return;
                }
            }
            Vector<MapObject> objects = ((MapObjectsEvent) event).objects;
            if (objects != null && objects.size() > 0) {
                for (MapObject object : objects) {
                    // Object types whose icon is 0 are skipped.
                    int icon = MapObject.getIcon(object.type);
                    if (icon != 0) {
                        addMapObject(object.point, icon);
                    }
                }
            }
            invalidateMap();
        } else if (type == 67) {
            // The data has to be an Integer zoom level for this cast.
            mapController.setZoom((Integer) event.data);
            invalidateMap();
        } else if (type == 27) {
            BaseScreen screen = ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
            if (screen != null) {
                ActiveOrderScreen activeScreen = (ActiveOrderScreen) screen;
                // the driver's position is shown instead
                if (activeScreen.getOrder() != null && activeScreen.getOrder().getCrew() != null
                        && activeScreen.getOrder().getCrew() != null && activeScreen.getOrder().getCrew().location != null) {
                    return;
                }
            }
            // Outside test mode, driver-mode location fixes also feed checkRegion, which throttles
            // them to one check per 5 s.
            LatLon location = (LatLon) event.data;
            updateMyLocation(location.latitude, location.longitude);
            if (!AppSettings.testMode && AppSettings.driverMode) {
                checkRegion(location);
            }
        } else if (type == 40) {
            ProgressEvent progressEvent = (ProgressEvent) event;
            // waitingShown follows the indicator so the back key can react to it. The message is
            // cleared when the indicator hides.
            if (!progressEvent.visible) {
                waitingShown = false;
                waitingIndicator.setVisibility(View.GONE);
                waitingMessage.setText("");
            } else {
                waitingShown = true;
                waitingIndicator.setVisibility(View.VISIBLE);
                waitingMessage.setText(progressEvent.message);
            }
        } else if (type == 32) {
            onMapMoved();
        } else if (type == 26) {
            updateDrawerContact();
            updateDrawerState();
        } else if (type == 39) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else if (type == 31) {
            String text = (String) event.data;
            if (pinText != null && !StringUtils.isEmpty(text)) {
                pinText.setVisibility(View.VISIBLE);
                pinText.setText(text);
            }
        } else if (type == 25) {
            // Returns before super.onEvent, so the base class does not receive screen events.
            dispatchAction(((ShowScreenEvent) event).getScreenId());
            return;
        } else if (type == 38) {
            MoveMapEvent moveEvent = (MoveMapEvent) event;
            LatLon center = moveEvent.center;
            // A null centre leaves the map where it is. A non-zero offset then scrolls the map
            // vertically by that many pixels.
            if (center != null) {
                animateTo(center);
            }
            int scrollY = moveEvent.offset;
            if (scrollY != 0) {
                mapView.scrollBy(0, scrollY);
            }
        } else if (type == 15) {
            // Clearing followPosition and lastPoint makes the next location fix re-center the map.
            followPosition = false;
            lastPoint = null;
            refreshState();
        } else if (type == 53) {
            DialogEvent dialogEvent = (DialogEvent) event;
            // A non-zero closeTextRes string takes precedence over closeText.
            int closeTextRes = dialogEvent.closeTextRes;
            showMessageDialog(dialogEvent.message, dialogEvent.iconRes, dialogEvent.extraButtonText, dialogEvent.extraAction,
                    closeTextRes != 0 ? getString(closeTextRes) : dialogEvent.closeText, dialogEvent.closeAction);
        } else if (type == 54) {
            MessagesConfirmEvent servicesEvent = (MessagesConfirmEvent) event;
            // An existing SelectionScreen receives the new data in place; otherwise a new one
            // replaces the top screen.
            SelectionScreen servicesScreen = (SelectionScreen) ScreenStack.getInstance().findScreen(SelectionScreen.class);
            if (servicesScreen != null) {
                servicesScreen.update(servicesEvent.getData());
            } else {
                ScreenStack.getInstance().replaceTop(
                        new SelectionScreen(ScreenStack.getInstance(), ScreenStack.getInstance().getTop(), servicesEvent.getData()),
                        false);
            }
        } else if (type == 48) {
            PermissionRequestEvent requestEvent = (PermissionRequestEvent) event;
            checkPermissions(requestEvent.requestCode, requestEvent.permissions, requestEvent.description, requestEvent.dependentPermissions);
        } else if (type == 47) {
            // Offers registration. The positive button asks ScreenStack for screen 2, the same id
            // the drawer's register entry uses.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.question_need_autorization);
            builder.setPositiveButton(R.string.command_register, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ScreenStack.getInstance().showScreen(2);
                }
            });
            builder.setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        } else if (type == 19) {
            final DirectCallEvent callbackEvent = (DirectCallEvent) event;
            // On success with offerCall, the user is asked before dialing callbackEvent.phone. On
            // failure, AppSettings.callbackCode is offered when one is set; otherwise only the
            // error is shown.
            if (callbackEvent.success) {
                if (!callbackEvent.offerCall) {
                    showMessage(callbackEvent.message);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setMessage(callbackEvent.message);
                    builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivityOsmNew.this.dial(callbackEvent.phone);
                        }
                    });
                    builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            } else if (StringUtils.isEmpty(AppSettings.callbackCode)) {
                showError(String.format(getString(R.string.request_callback_fail), callbackEvent.message));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(String.format(getString(R.string.request_callback_fail_query), callbackEvent.message));
                builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivityOsmNew.this.dial(AppSettings.callbackCode);
                    }
                });
                builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        } else if (type == 61) {
            dial((String) event.data);
        } else if (type == 20) {
            // On success, a plain message is shown when no call is offered or driverCallMode is 0.
            // If an active order has a driver phone, a yes/no prompt offers to dial it; otherwise
            // nothing is shown. On failure, the error alone is shown under those same conditions,
            // and otherwise a prompt offers to dial the driver.
            DriverCallEvent callEvent = (DriverCallEvent) event;
            final ActiveOrderScreen activeScreen = (ActiveOrderScreen) ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
            if (callEvent.success) {
                if (!callEvent.offerCall || AppSettings.driverCallMode == 0) {
                    showMessage(callEvent.message);
                } else if (activeScreen != null && !StringUtils.isEmpty(activeScreen.getOrder().getDriverPhone())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setMessage(callEvent.message);
                    builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The phone is read from the order again when Yes is pressed, not when
                            // the dialog was built.
                            MainActivityOsmNew.this.dial(activeScreen.getOrder().getDriverPhone());
                        }
                    });
                    builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            } else if (!callEvent.offerCall || AppSettings.driverCallMode == 0 || activeScreen == null
                    || StringUtils.isEmpty(activeScreen.getOrder().getDriverPhone())) {
                showError(String.format(getString(R.string.request_driver_call_fail), callEvent.message));
            } else if (activeScreen != null && !StringUtils.isEmpty(activeScreen.getOrder().getDriverPhone())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(String.format(getString(R.string.request_driver_call_fail_query), callEvent.message));
                builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivityOsmNew.this.dial(activeScreen.getOrder().getDriverPhone());
                    }
                });
                builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
        super.onEvent(event);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_main_osm_ex);
        // Assigns and checks in one step: bonusesValue stays null in layouts without that view,
        // and updateDrawerContact checks for that.
        if ((bonusesValue = (TextView) findViewById(R.id.drawerBonusesValue)) != null && !AppSettings.isBonusesEnabled()) {
            View bonusesInfo = findViewById(R.id.drawerBonusesInfo);
            if (bonusesInfo != null) {
                bonusesInfo.setVisibility(View.INVISIBLE);
            }
        }
        // The three share buttons each pass the same drawer message to a ShareUtils method;
        // failures are reported silently.
        findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareUtils.shareToTwitter(MainActivityOsmNew.this,
                            MainActivityOsmNew.this.getString(R.string.social_message_drawer));
                } catch (Exception e) {
                    ErrorReporter.reportSilently(e);
                }
            }
        });
        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareUtils.shareToFacebook(MainActivityOsmNew.this,
                            MainActivityOsmNew.this.getString(R.string.social_message_drawer));
                } catch (Exception e) {
                    ErrorReporter.reportSilently(e);
                }
            }
        });
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareUtils.shareToVk(MainActivityOsmNew.this,
                            MainActivityOsmNew.this.getString(R.string.social_message_drawer));
                } catch (Exception e) {
                    ErrorReporter.reportSilently(e);
                }
            }
        });
        // From here on, HttpClient log lines reach onLog.
        HttpClient.setLogger(this);
        AppSettings.init(this);
        containerView = findViewById(R.id.container);
        pinText = (TextView) findViewById(R.id.pin_text);
        pinView = findViewById(R.id.pin);
        if (pinText != null) {
            pinText.setVisibility(View.GONE);
        }
        // osmdroid's Configuration is set before the MapView is built. The tile cache then lands
        // under the app's cache directory, and tile requests carry the package name as user agent.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(new File(getCacheDir(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(getCacheDir(), "osmdroid/tiles"));
        mapView = new MapView(this);
        // useMapDataConnection is read once, here; changing it later does not affect this map.
        mapView.setUseDataConnection(useMapDataConnection);
        mapView.setMultiTouchControls(true);
        ((ViewGroup) findViewById(R.id.map_item)).addView(mapView);
        mapController = mapView.getController();
        imageProvider = new ImageProvider(this);
        // MarkerResourceProxy ignores its key, so the null argument still yields the default
        // circle bitmap for the position dot.
        myLocationOverlay = new SimpleLocationOverlay(new MarkerResourceProxy().decodeBitmap(null));
        markerOverlay = new ItemizedIconOverlay<>(new ArrayList<OverlayItem>(), imageProvider.getDrawable(null), null, this);
        mapView.getOverlayManager().add(markerOverlay);
        locationOverlay = new FolderOverlay(this);
        mapView.getOverlayManager().add(locationOverlay);
        // A saved centre from AppSettings takes precedence over the default centre.
        IGeoPoint savedCenter = AppSettings.getSavedMapCenter(this);
        if (savedCenter != null) {
            mapController.setCenter(savedCenter);
        } else {
            mapController.setCenter(AppSettings.defaultMapCenter);
        }
        // Returns false, so the touch still reaches the views below; the listener only records the
        // start of a user interaction for updateMyLocation.
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MainActivityOsmNew activity = MainActivityOsmNew.this;
                    activity.touchActive = true;
                    activity.mapFollowing = true;
                    activity.touchTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        // The rest of that touch goes to the map, which ends it; the 15 s rule counts from then on.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    MainActivityOsmNew.this.touchActive = false;
                }
                return false;
            }
        });
        // In test mode this block runs on every start; otherwise it runs only when isAppUpdated
        // reports a version change. The new version name is stored before the config is read.
        if (isAppUpdated() || AppSettings.testMode) {
            String prevVersion = prefs.getString(AppSettings.prefAppVersion, "");
            String versionName = AppInfo.readVersionName(this);
            prefs.edit().putString(AppSettings.prefAppVersion, versionName).commit();
            JSONObject config = AppSettings.loadConfig(this);
            if (config != null) {
                try {
                    if (config.has("initial_params")) {
                        JSONObject initialParams = config.getJSONObject("initial_params");
                        if (initialParams.has("map_mode")) {
                            int mapMode = MapTypeParser.parseMapType(initialParams.getString("map_mode"));
                            // Modes 0 and 1 are not written. putDefaultInt keeps any mode already
                            // stored, so the config's mode is used only when no setting exists.
                            if (mapMode != 0 && mapMode != 1) {
                                putDefaultInt(AppSettings.KEY_YMAP_MODE, mapMode);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
            // When the intro flag is unset, it is set in either mode, and driver mode also shows
            // screen 12. Otherwise, a driver whose previous stored version compares as Less than
            // the fixed version string also gets screen 12.
            if (!hasSeenIntro()) {
                prefs.edit().putBoolean(AppSettings.prefSeenIntro, true).commit();
                if (AppSettings.driverMode) {
                    ScreenStack.getInstance().showScreen(12);
                }
            } else if (AppSettings.driverMode && VersionUtils.compare(prevVersion, "2.12.17", 3) == VersionCompareResult.Less) {
                ScreenStack.getInstance().showScreen(12);
            }
        }
        // Runs after the config step may have stored a mode, so that mode already applies on this
        // start.
        applyMapMode(prefs);
        mapController.setZoom(24);
        mapView.setMapListener(new MapListener() {
            // Scrolling reports the new map centre through onMapMoved, while zooming refreshes the
            // top screen; errors from either are reported with the map-event message.
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                MainActivityOsmNew.this.onMapMoved();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                try {
                    ScreenStack.getInstance().refreshTop();
                } catch (Exception e) {
                    Activity activity = MainActivityOsmNew.this;
                    ErrorReporter.reportWithMessage(activity,
                            String.format(activity.getString(R.string.error_on_map_event_processing), e.getMessage()), e);
                }
                return false;
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        customMenusLayout = (LinearLayout) drawerLayout.findViewById(R.id.customMenus);
        orgInfosLayout = (LinearLayout) drawerLayout.findViewById(R.id.orgInfos);
        // No toolbar is passed; the toggle serves as the drawer listener, and syncState runs in
        // onPostCreate. Opening and closing the drawer both invalidate the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                super.onDrawerSlide(view, slideOffset);
            }

            @Override
            public void onDrawerOpened(View view) {
                MainActivityOsmNew.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                MainActivityOsmNew.this.supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        View becomeDriverView = findViewById(R.id.btnDrawerBecomeDriver);
        if (becomeDriverView != null) {
            // The become-driver entry shows only in driver mode.
            if (AppSettings.driverMode) {
                setViewVisibility(becomeDriverView, View.VISIBLE);
                becomeDriverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivityOsmNew.this.openBecomeDriverScreen();
                    }
                });
            } else {
                setViewVisibility(becomeDriverView, View.GONE);
            }
        }
        View aboutView = findViewById(R.id.btnDrawerAbout);
        if (aboutView != null) {
            // About shows only when about_url is non-empty and differs, ignoring case, from
            // sys_about_url. The click handler is attached in either case.
            if (!StringUtils.isEmpty(getString(R.string.about_url))
                    && !getString(R.string.about_url).equalsIgnoreCase(getString(R.string.sys_about_url))) {
                aboutView.setVisibility(View.VISIBLE);
            } else {
                aboutView.setVisibility(View.GONE);
            }
            aboutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onAboutClick();
                }
            });
        }
        View promo = findViewById(R.id.btnPromo);
        promoView = promo;
        if (promo != null) {
            promo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onPromoClick();
                }
            });
        }
        // newOrderView and registerView are used without a null check, so the layout has to
        // contain them, unlike the optional entries handled around them.
        newOrderView = findViewById(R.id.btnDrawerNewOrder);
        newOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onNewOrderClick();
            }
        });
        registerView = findViewById(R.id.btnDrawerRegister);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onRegisterClick();
            }
        });
        View ref = findViewById(R.id.btnRef);
        refView = ref;
        if (ref != null) {
            ref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onReferralClick();
                }
            });
        }
        View serviceDesk = findViewById(R.id.btnServiceDesk);
        serviceDeskView = serviceDesk;
        if (serviceDesk != null) {
            serviceDesk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onServiceDeskClick();
                }
            });
        }
        View bankCards = findViewById(R.id.btnMyBankCards);
        bankCardsView = bankCards;
        if (bankCards != null) {
            bankCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onBankCardsClick();
                }
            });
        }
        // The session loads before the drawer helpers at the end of onCreate read it.
        UserSession.getInstance().load(this, prefs);
        ordersTextView = (TextView) findViewById(R.id.btnDrawerOrdersText);
        ordersTextView.setText(getString(R.string.text__my_order));
        // The visibility of ordersView is decided later by updateDrawerState and
        // updateDrawerContact.
        ordersView = findViewById(R.id.btnDrawerOrders);
        ordersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onOrdersClick();
            }
        });
        View ordersHistory = findViewById(R.id.btnDrawerOrdersHistory);
        ordersHistoryView = ordersHistory;
        if (ordersHistory != null) {
            ordersHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MainActivityOsmNew.this.onOrdersHistoryClick();
                    } catch (Exception e) {
                        ErrorReporter.report(MainActivityOsmNew.this, e);
                    }
                }
            });
        }
        findViewById(R.id.btnDrawerNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onNewsClick();
            }
        });
        findViewById(R.id.btnDrawerProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onProfileClick();
            }
        });
        makeCallView = findViewById(R.id.btnDrawerMakeCall);
        makeCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onMakeCallClick();
            }
        });
        orgNameView = (TextView) findViewById(R.id.org_name);
        // The organisation name view starts hidden, and nothing else in this class shows it.
        orgNameView.setVisibility(View.GONE);
        View testView = findViewById(R.id.btnTest);
        // The test button shows and reacts only in debug builds.
        if (testView != null && AppSettings.isDebug(this)) {
            testView.setVisibility(View.VISIBLE);
            testView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityOsmNew.this.onTestClick(view);
                }
            });
        }
        makeCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivityOsmNew.this.onMakeCallClick();
            }
        });
        // onDestroy clears this again if it still points to this activity.
        ErrorReporter.listener = this;
        findViewById(R.id.left_drawer);
        waitingIndicator = findViewById(R.id.waitingIndicator);
        waitingMessage = (TextView) findViewById(R.id.waitingMessage);
        // The waiting indicator starts hidden; event code 40 toggles it.
        waitingIndicator.setVisibility(View.GONE);
        // the waiting indicator swallows all touches
        waitingIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // Puts a transaction named "empty" on the back stack; it adds and removes no fragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("empty");
        transaction.commit();
        updateDrawerContact();
        updateDrawerState();
        checkStartIntent();
        BaseScreen top = ScreenStack.getInstance().getTop();
        // If the screen stack already has a top, its screen id is dispatched so that the matching
        // fragment shows. An id of -1 dispatches nothing.
        if (top != null) {
            int actionId = top.getScreenId();
            if (actionId != -1) {
                dispatchAction(actionId);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is consumed in this order: close an open drawer; show the exit dialog while
            // waiting; run screen action 1 when the stack handles it; the stack's own goBack; the
            // current fragment's onBackPressed; finally the exit dialog. Back therefore returns
            // true unless an exception is reported, in which case the method returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    return true;
                }
                if (waitingShown) {
                    showExitDialog();
                    return true;
                }
                if (ScreenStack.getInstance().handlesAction(1)) {
                    ScreenStack.getInstance().showScreen(1);
                    return true;
                }
                if (ScreenStack.getInstance().goBack()) {
                    return true;
                }
                if (currentFragment != null && currentFragment.onBackPressed()) {
                    return true;
                }
                showExitDialog();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            ErrorReporter.reportWithMessage(this, "Ошибка события по кнопке: " + keyCode, e);
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first, so checkStartIntent, which reads getIntent, sees the new extras.
        setIntent(intent);
        checkStartIntent();
    }

    @Override
    protected void onPause() {
        try {
            // Marks the app inactive before the base class pauses, so showFragment parks fragments
            // from now on. Location updates pause when the service is in push mode.
            AppSettings.setActive(false);
            MaximaClientServiceProxy.getInstance().pauseLocationIfPushMode();
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static listener would keep this activity reachable after it is gone.
        if (ErrorReporter.listener == this)
            ErrorReporter.listener = null;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        // syncState runs after the drawer's state is restored, so the toggle matches whether the
        // drawer is open.
        super.onPostCreate(bundle);
        ActionBarDrawerToggle toggle = this.drawerToggle;
        if (toggle != null) {
            toggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // For a request with a stored explanation, the dialog is shown again and the result is
            // held back while any dependent permission came back denied. Once none is denied, the
            // dialog is dismissed and forgotten, and the result is sent. Other requests go
            // straight to the service.
            Integer key = requestCode;
            if (permissionDialogs.containsKey(key)) {
                PendingPermissionDialog pending = permissionDialogs.get(key);
                if (pending != null) {
                    // keep the explanation open while a dependent permission is still denied
                    for (String permission : pending.permissions) {
                        for (int i = 0; i < permissions.length; i++) {
                            // Names are matched ignoring case, and grantResults is read at the
                            // same index as permissions.
                            if (permission.equalsIgnoreCase(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                pending.dialog.show();
                                return;
                            }
                        }
                    }
                    pending.dialog.dismiss();
                    permissionDialogs.remove(key);
                }
            }
            MaximaClientServiceProxy.getInstance().submitPacket(new PermissionResultEvent(requestCode, permissions, grantResults));
        } catch (Exception e) {
            ErrorReporter.reportSilently(e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        checkStartIntent();
    }

    @Override
    protected void onResume() {
        try {
            AppSettings.setActive(true);
            // Clearing lastPoint means the first fix after resume always passes the unchanged
            // test. A fragment parked while inactive is shown here, now that isActive is true
            // again.
            lastPoint = null;
            MaximaClientServiceProxy.getInstance().startUpdates();
            if (pendingFragment != null) {
                showFragment(pendingFragment);
                pendingFragment = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // Once the service is bound, ScreenStack restores its screen.
        ScreenStack.getInstance().restoreScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isActive is also set here, before onResume, so showFragment calls between start and
        // resume commit instead of being parked.
        AppSettings.setActive(true);
    }

    public void openNewsScreen() {
        // Target of screen ids 10 and 18. Unlike openDrawerNewsScreen, it shows the fragment
        // before closing the drawer.
        try {
            onBeforeMainScreen();
            showFragment(NewsFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            ErrorReporter.report(this, e);
        }
    }

    void onMapMoved() {
        try {
            // Reports the current map centre to ScreenStack; this runs on every map scroll and for
            // event code 32.
            IGeoPoint mapCenter = mapView.getMapCenter();
            ScreenStack.getInstance().onMapCenterChanged(mapCenter.getLatitude(), mapCenter.getLongitude());
        } catch (Exception e) {
            ErrorReporter.reportWithMessage(this,
                    String.format(getString(R.string.error_on_map_event_processing), e.getMessage()), e);
        }
    }

    public void requestCall(OrderKey orderKey) {
        // The new id is stored in callRequestId before the request goes to the service.
        callRequestId = IdGenerator.nextLongId();
        MaximaClientServiceProxy.getInstance().requestCallback(callRequestId, orderKey);
    }

    /**
     * Info window layout for markers that have an image or a title; updateObjectMarker creates one
     * per such marker.
     */
    public class DriverInfoWindow extends MarkerInfoWindow {
        public DriverInfoWindow(MapView view) {
            super(R.layout.driver_info_map_item, view);
        }
    }

    /**
     * Returns the same drawable for every resource request, whatever is asked for; getDensity()
     * reports the screen density.
     */
    private class MarkerResourceProxy implements ImageSource {
        /**
         * Every constructor sets drawableId; the no-argument one uses the red circle.
         */
        int drawableId = R.drawable.red_circle_3;

        public MarkerResourceProxy() {
            this(R.drawable.red_circle_3);
        }

        public MarkerResourceProxy(int drawableId) {
            this.drawableId = drawableId;
        }

        @Override
        public float getDensity() {
            // The density comes from the activity's current display metrics.
            return MainActivityOsmNew.this.getResources().getDisplayMetrics().density;
        }

        @Override
        public Bitmap decodeBitmap(ImageSource.Key resource) {
            return BitmapFactory.decodeResource(MainActivityOsmNew.this.getResources(), drawableId);
        }

        @Override
        public Drawable getDrawable(ImageSource.Key resource) {
            return MainActivityOsmNew.this.getResources().getDrawable(drawableId);
        }
    }
}
