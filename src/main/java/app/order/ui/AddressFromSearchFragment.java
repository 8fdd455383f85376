/*
 * Runs the from-address search on top of BaseAddressSearchFragment's field, list and next button,
 * and reports the outcome to the CreateOrderPresenter found on the screen stack. Queries reach the
 * presenter through the listener set in onCreateView, results are filtered by distance in
 * toItemList, and loadDefaultItems reads the editing flag that decides how picks and submits end.
 * In edit mode a pick or typed text replaces the from-address; otherwise it sets the current
 * address and resumes the presenter.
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

/**
 * Search screen for the "from" address during order creation. The screen acts in one of two ways,
 * chosen by editMode.
 */
public class AddressFromSearchFragment extends BaseAddressSearchFragment {

    /**
     * Cache filled by getOrderService; reach the presenter through that method, since this field
     * is null until the first lookup.
     */
    CreateOrderPresenter orderService;

    /**
     * Set in loadDefaultItems from the presenter. Until then it is false, so the non-edit path
     * applies.
     */
    boolean editMode;


    /**
     * No arguments are passed; all state comes from the presenter when the defaults load.
     */
    public static AddressFromSearchFragment newInstance() {
        return new AddressFromSearchFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.create_order__addr_from__title;
    }

    @Override
    protected int getSearchHintId() {
        return R.string.new_order__addr_from__search_hint;
    }

    @Override
    protected void onReload() {
        // Reloading leaves the search screen instead of running a query again.
        ScreenStack.getInstance().goBack();
    }

    @Override
    protected void performSearch(String query) {
        super.performSearch(query);
        // The button label is refreshed after every search so it follows the current query.
        updateButtonText(query);
    }

    @Override
    protected void onPointSelected(Address item) {
        // In edit mode a pick replaces the "from" address. Otherwise it becomes the current
        // address and the presenter resumes.
        if (editMode)
            getOrderService().setAddressFrom(item);
        else {
            // The address is set first so that it is already stored when onResume runs.
            getOrderService().setCurrentAddress(item);
            getOrderService().onResume();
        }
    }

    /**
     * Typed text is turned into an address only when both search settings are on and the text is
     * non-empty. In edit mode a typed address ends the method without going back. The non-edit
     * path always calls onResume, even when nothing was set.
     */
    @Override
    protected void onSubmit() {
        // Example in edit mode with both settings on: typing "Main St 5" and submitting sets that
        // address and stays on this screen; submitting an empty field goes back instead.
        if (editMode) {
            if (isSearchEnabled()) {
                // Concatenating with "" turns the field's text into a String.
                var title = searchField.getText() + "";

                if (!StringUtils.isEmpty(title)) {
                    // A free-text address has id 0 and zero coordinates, with the typed text as
                    // its name.
                    var address = new Address(0, title, "", 0.0, 0.0, "place", NameMode.Name);
                    getOrderService().setAddressFrom(address);
                    return;
                }
            }
            // Reached when nothing was typed or free text is off; in this case the presenter is
            // not called at all.
            ScreenStack.getInstance().goBack();
        } else {
            if (isSearchEnabled()) {
                var title = searchField.getText() + "";

                if (!StringUtils.isEmpty(title)) {
                    var address = new Address(0, title, "", 0.0, 0.0, "place", NameMode.Name);
                    getOrderService().setCurrentAddress(address);
                }
            }
            getOrderService().onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Searches go through the order presenter. The listener is assigned before
        // super.onCreateView runs.
        searchService = new Geocoder.SearchListener() {
            @Override
            public void search(long searchId, String query, Geocoder.ResultListener listener) {
                // The search id and result listener pass through untouched; the presenter decides
                // where results come from.
                getOrderService().fetchOrderAddresses(searchId, query, listener);
            }
        };
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle() {
        // A fixed literal rather than a string resource, so it does not follow the device
        // language.
        return "Новый заказ: Поиск адреса подачи по строке";
    }

    /**
     * Looked up lazily and cached. A null result is not cached, so the lookup repeats on the next
     * call.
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

        // Null input yields an empty list. A radius of 0 disables filtering, and items exactly at
        // the radius are kept.
        if (items != null) {
            // Example: with a radius of 500, an item 499.9 away is kept and one 500.1 away is
            // dropped; radius and distance share whatever unit AddressUtils.distance returns.
            if (AddressUtils.isEmptyLocation(AppSettings.location) || AppSettings.searchRadius == 0)
                result.addAll(items);
            else
                for (app.ui.adapter.Address item : items) {
                    var d = AddressUtils.distance(item.getLat(), item.getLon(),
                            AppSettings.location.latitude, AppSettings.location.longitude);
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

        // Read after the base defaults load, so each load picks up the presenter's current editing
        // state.
        editMode = getOrderService().isEditingFromAddress();

        if (editMode) {
            // addressBackup must be non-null in edit mode, since its name is read below without a
            // check.
            searchField.requestFocus();
            // Editing starts from the saved address name, and the button reads cancel.
            searchField.setText(getOrderService().addressBackup.name);

            // From here the label follows updateButtonText, which sets ready for a non-empty query
            // and cancel for an empty one.
            nextButton.setText(getString(R.string.common_text_cancel));
        }
    }

    /**
     * Free-text submission needs both flags on.
     */
    boolean isSearchEnabled() {
        // Both flags are read from AppSettings on every call, so a settings change applies to the
        // next submit or search.
        return AppSettings.addressSearchEnabled && AppSettings.addressNextEnabled;
    }

    private void updateButtonText(String query) {
        // Outside edit mode, or with search off, the label is left unchanged.
        if (editMode && isSearchEnabled()) {
            // Example: an empty query sets cancel, while "Main" sets ready.
            if (StringUtils.isEmpty(query)) {
                nextButton.setText(getString(R.string.common_text_cancel));
            } else {
                nextButton.setText(getString(R.string.common_text_ready));
            }
        }
    }
}
