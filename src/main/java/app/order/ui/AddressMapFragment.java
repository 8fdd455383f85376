/*
 * Turns a geographic point, delivered by app events, into a displayed address and lets the user
 * append that address to the order presenter's list of additional addresses. A request event of
 * type 2 stores the point and asks the service to geocode it, keeping the returned id in
 * geocodeRequestId. A later reply (code 10) or geocode event (code 30) carrying that id fills in
 * selectedAddress and the short label. The Next button saves selectedAddress, the search button
 * switches the menu screen to its address-selector step, and the autolocate icon submits an event
 * of code 15 to the service.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import app.api.response.GeocoderResponse;
import lib.core.client.api.response.ResponseParser;
import app.api.response.PlaceSearchResponse;
import app.event.AppEvent;
import app.event.GeocodeEvent;
import app.event.ReplyEvent;
import app.event.ProgressEvent;
import app.event.RequestEvent;
import app.net.HttpRequest;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.activeorder.MenuScreen;
import app.activeorder.OrderStep;
import app.nav.model.ScreenFlags;
import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class AddressMapFragment extends BaseFragment implements ScreenFlags {
    View nextButton;
    View findAddressButton;
    /**
     * Cached MenuScreen found on the screen stack; getAddressSelector fills it lazily and reuses
     * it afterwards.
     */
    MenuScreen addressSelector;
    TextView shortAddressText;
    /**
     * Last address resolved for the current point. It is null after a clear, and
     * saveSelectedAddress refuses to save while it is null.
     */
    protected Address selectedAddress;
    View spinner;
    View addressLayout;
    /**
     * Id matched against reply events of code 10. A successful reply carrying it has its server
     * address forwarded to the service as an event of code 31.
     */
    long pendingRequestId;
    /**
     * Id of the latest geocode request. Replies and geocode events with any other id are ignored,
     * so a newer request makes answers to older ones drop out.
     */
    private long geocodeRequestId = 0;
    /**
     * Point last sent for geocoding, kept so that a code 30 result can be stamped with this
     * location.
     */
    private LatLon addressToGeocode;

    public static final AddressMapFragment newInstance() {
        return new AddressMapFragment();
    }

    /**
     * These UI tasks are posted through the inherited handler rather than run at once. Request
     * type 1 posts this task and then clearAddressTask.
     */
    Runnable hideAddressTask = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }
    };
    Runnable showAddressTask = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Wipes the label and selectedAddress. Errors go to the ErrorReporter instead of escaping the
     * posted task.
     */
    Runnable clearAddressTask = new Runnable() {
        @Override
        public void run() {
            try {
                setShortAddress("");
                selectedAddress = null;
                setSelectionVisible(View.GONE);
            } catch (Exception e) {
                ErrorReporter.report(getActivity(), e);
            }
        }
    };

    private void requestAutoLocate() {
        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(15));
    }

    /**
     * Stores the point before asking the service, so that a result for geocodeRequestId can be
     * matched back to it. If the request throws, geocodeRequestId keeps its old value and the
     * error is reported with the exception text formatted into the message.
     */
    private void startGeocoding(LatLon point) {
        try {
            handler.post(showAddressTask);
            addressToGeocode = point;
            geocodeRequestId = MaximaClientServiceProxy.getInstance().requestAddress(addressToGeocode);
        } catch (Exception e) {
            String string = getString(R.string.error_message__on_geocoding);
            ErrorReporter.reportWithMessage(getActivity(),
                    String.format(string, e.getMessage()),
                    e);
        }
    }

    /**
     * Acts only when a MenuScreen is found: it sets the AddrToSelector step, then reloads.
     * Exceptions are only logged.
     */
    private void openAddressSearch() {
        try {
            if (getAddressSelector() != null) {
                addressSelector.setCurrentStep(OrderStep.AddrToSelector);
                addressSelector.reload();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Appends rather than replaces. The presenter's existing additional addresses are kept and
     * selectedAddress goes at the end, with a new Vector made when the presenter has none.
     * Duplicates are not filtered, and selectedAddress is not reset after saving.
     */
    private void saveSelectedAddress() {
        try {
            if (selectedAddress == null) {
                ScreenStack.getInstance().showMessageRes(R.string.address_to_is_empty);
            } else {
                CreateOrderPresenter selector = getAddressSelector();
                if (selector != null) {
                    Vector<Address> addresses = selector.getAdditionalAddresses();
                    if (addresses == null) {
                        addresses = new Vector<Address>();
                    }
                    addresses.add(selectedAddress);
                    selector.setAdditionalAddresses(addresses);
                    selector.refresh();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void setSelectionVisible(int visibility) {
    }

    /**
     * Always reveals the address area and hides the spinner, even for null. Only a non-null
     * address replaces the label and selectedAddress, so a null result leaves the previous
     * selection in place.
     */
    private void showResolvedAddress(Address addr) {
        addressLayout.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        if (addr != null) {
            setSelectionVisible(View.VISIBLE);
            setShortAddress(addr.name);
            selectedAddress = addr;
        }
    }

    private void setShortAddress(String name) {
        // Does nothing until onCreateView has bound the text view.
        if (shortAddressText != null){
            // long addresses are shown by their last 36 characters
            if (!StringUtils.isNullOrEmpty(name)) {
                if (name.length() > 36) {
                    // Example: a 50-character name keeps its characters 14 to 49 behind the
                    // ellipsis. Null, empty or names of 36 characters or fewer are set unchanged.
                    name = "…" + name.substring(name.length() - 36);
                }
            }
            shortAddressText.setText(name);
        }
    }

    /**
     * Queries the ScreenStack only while the cache is null, so a lookup that finds nothing is
     * retried on the next call.
     */
    MenuScreen getAddressSelector() {
        if (addressSelector == null) {
            addressSelector = (MenuScreen) ScreenStack.getInstance().findScreen(MenuScreen.class);
        }
        return addressSelector;
    }

    public boolean isScreenVisible() {
        return true;
    }

    /**
     * Constant flag answers: level 0, back navigation allowed and the screen modal.
     */
    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Button lookups are null-checked, so a layout without one of them still inflates.
     * addressLayout and spinner must exist, because the posted tasks and event handling use them
     * directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment__create_order__address_to_map_new, container, false);
        setupNavigation(rootView);

        addressLayout = rootView.findViewById(R.id.address_layout);

        nextButton = rootView.findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSelectedAddress();
                }
            });
        }

        findAddressButton = rootView.findViewById(R.id.findAddress);
        if (findAddressButton != null) {
            findAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddressSearch();
                }
            });
        }

        shortAddressText = (TextView) rootView.findViewById(R.id.short_text);
        spinner = rootView.findViewById(R.id.spinner);

        View icon = rootView.findViewById(R.id.autolocate);
        if (icon != null) {
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestAutoLocate();
                }
            });
        }

        return rootView;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Выбор адреса доставки на карте";
    }

    @Override
    protected void handleEvent(AppEvent event) {
        // Every code, handled here or not, also reaches super.handleEvent below.
        switch (event.code) {
            // A reply is matched first against pendingRequestId, then against geocodeRequestId.
            // Failed replies and replies with other ids are ignored.
            case 10: {
                ReplyEvent notif = (ReplyEvent) event;

                if (notif.requestId == pendingRequestId && !notif.failed) {
                    ResponseParser response = ResponseParser.fromObject(notif.data);
                    if (!response.isFailed()) {
                        String s = response.getServerAddress();
                        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(31, s));
                    }
                } else if (notif.requestId == geocodeRequestId && !notif.failed) {
                    Address resolvedAddress = null;
                    // The setting picks which parser reads the HTTP response body. Either way only
                    // the first place or location is used, and a failed or empty result leaves the
                    // screen unchanged.
                    if (AppSettings.useServerGeocoder) {
                        PlaceSearchResponse response =
                                new PlaceSearchResponse(((HttpRequest) notif.data).getResponse());
                        if (!response.isFailed() && response.getPlaces() != null
                                && response.getPlaces().size() != 0) {
                            app.ui.adapter.Address address = response
                                    .getPlaces().get(0);
                            resolvedAddress = Address.fromRecord(address);
                            showResolvedAddress(resolvedAddress);
                        }
                    } else {
                        GeocoderResponse response = new GeocoderResponse(
                                ((HttpRequest) notif.data).getResponse());

                        if (!response.isFailed() && response.getLocations() != null
                                && response.getLocations().size() != 0) {
                            app.ui.adapter.Address a = response.getLocations().get(0);
                            resolvedAddress = Address.fromRecord(a);
                            showResolvedAddress(resolvedAddress);
                        }
                    }

                }
                break;
            }

            // Acts only when the menu screen allows the full region: any region is enabled and a
            // ProgressEvent with false is submitted.
            case 27: {
                if(getAddressSelector() != null && getAddressSelector().isFullRegionAllowed()){
                    getAddressSelector().setAllowAnyRegion(true);
                    MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
                }
                break;
            }

            case 29: {
                // Type 1 queues the hide task before the clear task, so the spinner is shown
                // before the label and selection are wiped. Type 2 hides the spinner and geocodes
                // the LatLon carried in the event data. Any other type only hides the spinner.
                switch (((RequestEvent) event).getType()) {
                    case 1: {
                        handler.post(hideAddressTask);
                        handler.post(clearAddressTask);
                        break;
                    }
                    case 2: {
                        // геокодируем точку
                        spinner.setVisibility(View.GONE);
                        setSelectionVisible(0);

                        LatLon pointToGeocode = (LatLon) ((RequestEvent) event).data;
                        handler.post(showAddressTask);
                        startGeocoding(pointToGeocode);
                        break;
                    }
                    default: {
                        spinner.setVisibility(View.GONE);
                        setSelectionVisible(0);
                        break;
                    }

                }
                break;
            }

            // Only the event for the latest geocode request is used. Status 0 just reveals the
            // address area and hides the spinner. Any other status treats the event data as an
            // Address, sets its location to the stored point and shows it.
            case 30: {
                GeocodeEvent ge = (GeocodeEvent) event;
                if(ge.getRequestId() == geocodeRequestId){
                    if(ge.getStatus() == 0){
                        addressLayout.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                    }else {
                        Address address = (Address) event.data;
                        address.setLocation(addressToGeocode);
                        showResolvedAddress(address);
                    }

                }
                break;
            }
        }

        super.handleEvent(event);
    }

    /**
     * Goes back through the ScreenStack; failures are reported rather than thrown.
     */
    @Override
    protected void onBack() {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

}
