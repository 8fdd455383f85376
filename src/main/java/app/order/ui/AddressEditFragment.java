/*
 * Lets the user retype the order's address by text search, and writes the chosen or typed address
 * into the CreateOrderPresenter found on the screen stack. Searches go through the base search
 * fragment, but each query is handed to the presenter's fetchOrderAddresses, and results are cut
 * to the configured radius around the current location. The Next button reads Cancel while the
 * field is empty and Ready otherwise. Submitting empty text goes back through the presenter;
 * non-empty text becomes a bare Address with zero coordinates.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Vector;

import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;
import geocoder.Geocoder;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class AddressEditFragment extends BaseAddressSearchFragment {

    CreateOrderPresenter orderService;

    public static AddressEditFragment newInstance() {
        return new AddressEditFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.create_order__addr_from__title;
    }

    @Override
    protected int getSearchHintId() {
        return R.string.address_search_hint;
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);

        // The Next button is shown only when both settings flags are true; otherwise it is removed
        // from layout.
        if (AppSettings.addressSearchEnabled && AppSettings.addressNextEnabled)
            view.findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.btnNext).setVisibility(View.GONE);

    }

    @Override
    protected void performSearch(String query) {
        super.performSearch(query);
        // Keeps the button label in step with each query, so an emptied field reads Cancel, which
        // matches onSubmit going back.
        updateButtonText(query);
    }

    @Override
    protected void onPointSelected(Address item) {
        getOrderService().setMapAddress(item);
        // The refresh runs after the presenter is updated, so the redrawn screen shows the new
        // address.
        ScreenStack.getInstance().refreshScreen();
    }

    @Override
    protected void onSubmit() {
        if (StringUtils.isEmptyText(searchField.getText()))
            getOrderService().onBack();
        else {
            // Concatenating with an empty string turns the field's CharSequence into a String.
            var title = searchField.getText() + "";
            // The typed text becomes the title, with id 0, coordinates 0.0/0.0 and the type
            // "place", because no geocoded point exists for free text.
            var address = new Address(0, title, "",
                    0.0, 0.0, "place", NameMode.Name);
            getOrderService().setMapAddress(address);
        }
        // Runs in both branches, after either going back or storing the typed address.
        ScreenStack.getInstance().refreshScreen();
    }

    @Override
    protected void onReload() {
        ScreenStack.getInstance().goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base onCreateView runs; each search passes its id, query and result
        // listener to the presenter unchanged.
        searchService = new Geocoder.SearchListener() {
            @Override
            public void search(long searchId, String query, Geocoder.ResultListener listener) {
                getOrderService().fetchOrderAddresses(searchId, query, listener);
            }
        };
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Изменение адреса подачи по строке (переход с карты)";
    }

    /**
     * Lazy lookup cached in the field. If no presenter is on the stack this returns null and the
     * field stays null, so the next call searches again.
     */
    CreateOrderPresenter getOrderService() {
        if (orderService == null)
            orderService = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        return orderService;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__create_order__address_from_search;
    }

    // Keeps only the items within the search radius of the current location, unless no location or radius is set.
    @Override
    protected List<app.ui.adapter.Address> toItemList(Vector<app.ui.adapter.Address> items) {
        var result = new Vector<app.ui.adapter.Address>();

        // A null input gives an empty list, never null.
        if (items != null) {
            // With no location or a radius of 0, every item passes unfiltered.
            if (AddressUtils.isEmptyLocation(AppSettings.location) || AppSettings.searchRadius == 0)
                result.addAll(items);
            else
                for (app.ui.adapter.Address item : items) {
                    var d = AddressUtils.distance(item.getLat(), item.getLon(),
                            AppSettings.location.latitude, AppSettings.location.longitude);
                    // Inclusive bound: with a radius of 5, items at distance 3 or exactly 5 are
                    // kept, one at 7 is dropped.
                    if (d <= AppSettings.searchRadius) {
                        result.add(item);
                    }
                }
        }
        return result;
    }

    @Override
    protected void loadDefaultItems() {
        super.loadDefaultItems();

        searchField.requestFocus();
        // Prefills the field with the presenter's current address text, then sets the button label
        // for that text explicitly.
        searchField.setText(getOrderService().mapAddressText);
        updateButtonText(getOrderService().mapAddressText);
    }

    private void updateButtonText(String query) {
        if (StringUtils.isEmpty(query)) {
            nextButton.setText(getString(R.string.common_text_cancel));
        } else {
            nextButton.setText(getString(R.string.common_text_ready));
        }
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
    }
}
