/*
 * Lets the user choose a destination address for a new order, or replace one already chosen, by
 * searching through the create-order presenter. The presenter is found on ScreenStack and cached.
 * loadDefaultItems reads from it whether an existing address at toAddressIndex is being edited.
 * That editing flag then decides whether a chosen point or typed text replaces that entry or is
 * appended to the additional addresses. The next button follows the current query, the map link
 * switches the presenter to its map step, and search and skip depend on AppSettings flags.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import app.util.StringUtils;
import common.log.Logger;
import app.event.EventBus;
import geocoder.Geocoder;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.activeorder.OrderStep;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class AddressSearchFragment extends BaseAddressSearchFragment {
    /**
     * Lazily filled by getAddressPresenter; stays null while no CreateOrderPresenter is on the
     * screen stack.
     */
    CreateOrderPresenter addressPresenter;

    /**
     * Set in loadDefaultItems; true means results overwrite the address at the presenter's
     * toAddressIndex instead of being appended.
     */
    boolean editing;

    public static BaseFragment newInstance() {
        return new AddressSearchFragment();
    }

    /**
     * Does nothing unless search is enabled. An empty query gets the inactive background and a
     * label chosen from editing and isSkipAllowed. A non-empty query gets the active background
     * and the next label.
     */
    private void updateNextButton(String searchQuery) {
        if (isSearchEnabled()) {
            final int titleId;
            boolean queryIsEmptyString = StringUtils.isEmpty(searchQuery);
            if (queryIsEmptyString) {
                nextButton.setBackground(getResources().getDrawable(R.color.app5_main_button_inactiv_background_color));
                nextButton.setTextColor(getResources().getColor(R.color.app5_main_button_foreground_color));

                if (editing) {
                    titleId = R.string.common_text_cancel;
                } else if (!isSkipAllowed()) {
                    titleId = R.string.create_order__addr_to__skip;
                } else {
                    titleId = R.string.create_order__addr_to_map__next;
                }
            } else {
                nextButton.setBackgroundColor(getResources().getColor(R.color.app5_main_button_background_color));
                nextButton.setTextColor(getResources().getColor(R.color.app5_main_button_foreground_color));
                titleId = R.string.create_order__addr_to_map__next;
            }
            nextButton.setText(getString(titleId));
        }
    }

    /**
     * Moves the order flow to the map step and reloads the presenter; returns silently when no
     * presenter is found.
     */
    private void openMapPicker() {
        CreateOrderPresenter presenter = getAddressPresenter();
        if (presenter == null) {
            return;
        }

        presenter.setCurrentStep(OrderStep.AddrToFromMap);
        presenter.reload();
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        view.findViewById(R.id.addrOnMap);
        setClickListener(view, R.id.addrOnMap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openMapPicker();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__create_order__address_to_search;
    }

    @Override
    protected int getSearchHintId() {
        return R.string.new_order__addr_to__search_hint;
    }

    @Override
    protected int getTitleId() {
        return R.string.create_order__addr_to__title;
    }

    @Override
    protected boolean shouldUpdateSelection() {
        return false;
    }

    @Override
    protected void onPointSelected(Address newAddr) {
        // In edit mode this list must already hold an entry at toAddressIndex, because set
        // replaces it in place. The presenter is told first through onAddressChanged, and pricing
        // is reset because the destination changed.
        Vector<Address> addresses = getAddressPresenter().getAdditionalAddresses();
        if (editing) {
            getAddressPresenter().onAddressChanged(getAddressPresenter().toAddressIndex, newAddr);
            addresses.set(getAddressPresenter().toAddressIndex, newAddr);
            getAddressPresenter().resetPricing();
        } else {
            // The presenter may have no list yet, so a new one is created and handed back with
            // setAdditionalAddresses.
            if (addresses == null) {
                addresses = new Vector<>();
            }
            addresses.add(newAddr);
            getAddressPresenter().setAdditionalAddresses(addresses);
        }
        getAddressPresenter().onResume();
    }

    @Override
    protected void onSubmit() {
        final CreateOrderPresenter presenter = getAddressPresenter();
        if (presenter == null) {
            return;
        }

        // Editing: typed text replaces the edited entry; with nothing typed the screen just goes
        // back and leaves that address as it was.
        if (editing) {
            if (isSearchEnabled()) {
                // Concatenation turns the field's CharSequence into a String before the emptiness
                // check.
                String searchText = "" + searchField.getText();
                if (!StringUtils.isEmpty(searchText)) {
                    Vector<Address> addresses = presenter.getAdditionalAddresses();
                    // Free text becomes an Address with id 0, zero coordinates, kind "place" and
                    // NameMode.Name, since no geocoded point was chosen.
                    Address address = new Address(0, searchText, "", 0.0, 0.0, "place", NameMode.Name);
                    presenter.onAddressChanged(presenter.toAddressIndex, address);
                    addresses.set(presenter.toAddressIndex, address);
                    presenter.resetPricing();
                    presenter.onResume();
                    return;
                }
            }
            ScreenStack.getInstance().goBack();
        } else {
            // Not editing: typed text is appended as a new address, creating the list when the
            // presenter has none.
            if (isSearchEnabled()) {
                String searchText = "" + searchField.getText();
                if (!StringUtils.isEmpty(searchText)) {
                    Vector<Address> addresses = presenter.getAdditionalAddresses();
                    if (addresses == null) {
                        addresses = new Vector<>();
                    }
                    addresses.add(new Address(0, searchText, "", 0.0, 0.0, "place", NameMode.Name));
                    presenter.setAdditionalAddresses(addresses);
                    presenter.onResume();
                    return;
                }
            }
            // Even when skipping is allowed the user cannot move on with no address at all; a
            // message is posted and the screen stays.
            if (isSkipAllowed()) {
                Vector<Address> addresses = presenter.getAdditionalAddresses();
                if (addresses == null || addresses.size() == 0) {
                    EventBus.postMessage(getString(R.string.address_to_is_empty));
                    return;
                }
            }
            // Reached with nothing typed, or with search disabled, once the empty-list check has
            // passed or was not needed.
            presenter.goToNextStep();
        }
    }

    @Override
    protected void onReload() {
        ScreenStack.getInstance().goBack();
    }

    @Override
    protected void loadDefaultItems() {
        super.loadDefaultItems();

        // Edit mode is read after super.loadDefaultItems. The search field is prefilled with the
        // edited address's name, e.g. toAddressIndex 1 shows the second additional address, and
        // the button is updated to match.
        editing = getAddressPresenter().isEditingToAddress();
        if (editing) {
            searchField.requestFocus();
            searchField.setText(getAddressPresenter().getAdditionalAddresses().elementAt(getAddressPresenter().toAddressIndex).name);
            updateNextButton(getAddressPresenter().getAdditionalAddresses().elementAt(getAddressPresenter().toAddressIndex).name);
        }
        // Skip allowed together with search disabled hides the bottom panel entirely.
        if (isSkipAllowed() && !isSearchEnabled()) {
            setViewVisibility(bottomPanel, View.GONE);
        }
    }

    @Override
    protected void performSearch(String locationName) {
        super.performSearch(locationName);
        // Runs after each search so the button tracks the latest query.
        updateNextButton(locationName);
    }

    CreateOrderPresenter getAddressPresenter() {
        if (addressPresenter == null) {
            addressPresenter = (CreateOrderPresenter)ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }
        return addressPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigned before super.onCreateView runs. Searches then go to the presenter's
        // fetchOrderAddresses with the same search id and result listener.
        searchService = new Geocoder.SearchListener() {
            @Override
            public void search(long searchId, String locationName, Geocoder.ResultListener listener) {
                getAddressPresenter().fetchOrderAddresses(searchId, locationName, listener);
            }
        };

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Поиск адреса доставки";
    }

    /**
     * Both AppSettings flags must be true; isSkipAllowed follows the same pattern with
     * skipEnabled.
     */
    boolean isSearchEnabled() {
        return AppSettings.addressFeatures && AppSettings.searchEnabled;
    }

    boolean isSkipAllowed() {
        return AppSettings.addressFeatures && AppSettings.skipEnabled;
    }
}
