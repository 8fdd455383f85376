/*
 * Shows an order address and lets the user edit its entrance and comment before confirming.
 * bindAddress picks the source when the view is built: in editing mode it reads the presenter's
 * backup address and its detail and text fields, otherwise the current address and that address's
 * own entrance and comment. The mode is cached in editingFromAddress, so confirmAddress and the
 * address tap handler act on the mode that was in force when the fields were filled. The
 * CreateOrderPresenter is looked up once from the screen stack and then reused.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ErrorReporter;
import common.log.Logger;
import lib.core.util.geo.AddressUtils;
import app.event.MoveMapEvent;
import ru.calbeto.maximaclient.app.Address;
import app.activeorder.EditKind;
import app.activeorder.CreateOrderPresenter;
import ru.calbeto.maximaclient.app.model.LatLon;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class AddressConfirmationFragment extends BaseFragment {
    TextView addressView;
    EditText commentField, entranceField;

    /**
     * Set only by bindAddress and read by confirmAddress and the address click handler, so it
     * holds the mode seen at view creation, not the presenter's live mode.
     */
    boolean editingFromAddress;

    public static AddressConfirmationFragment newInstance() {
        return new AddressConfirmationFragment();
    }

    CreateOrderPresenter orderScreen;
    /**
     * Looks up the presenter on the screen stack lazily and caches it; a null lookup is not
     * cached, so the next call searches again.
     */
    CreateOrderPresenter getScreen() {
        if(orderScreen == null) {
            orderScreen = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }
        return orderScreen;
    }

    void bindAddress(View view) {
        Address address;
        CreateOrderPresenter screen = getScreen();
        // The assignment inside the condition both chooses the branch and stores the mode for
        // confirmAddress.
        if (editingFromAddress = getScreen().isEditingFromAddress()) {
            address = screen.addressBackup;
            entranceField.setText(screen.fromAddressDetail);
            commentField.setText(screen.fromAddressText);
        } else {
            address = screen.getCurrentAddress();
            entranceField.setText(address.entrance);
            commentField.setText(address.comment);
        }

        addressView.setText(address.getDisplayName());
    }

    private void confirmAddress() {
        CreateOrderPresenter createOrderPresenter = getScreen();
        // Editing mode writes back into the presenter's detail and text fields. Otherwise the
        // values go onto the first address of the order, and the entrance text is also passed to
        // setEntrance.
        if (editingFromAddress) {
            createOrderPresenter.fromAddressDetail = entranceField.getText().toString();
            createOrderPresenter.fromAddressText = commentField.getText().toString();
        } else {
            Address address = (Address) createOrderPresenter.getAllAddresses().firstElement();
            address.comment = commentField.getText().toString();
            address.entrance = entranceField.getText().toString();
            createOrderPresenter.setEntrance(address.entrance);
        }
        createOrderPresenter.onResume();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__address_from_confirmation, container, false);

        setupNavigation(view);
        addressView = (TextView) view.findViewById(R.id.idAddressName);
        addressView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // In editing mode the tap queues editAddrFrom on the presenter's edit
                            // stack and reloads. Otherwise it steps the presenter back, and if the
                            // now-current address is non-null with coordinates AddressUtils
                            // accepts, it submits a MoveMapEvent to the service before reloading.
                            if (editingFromAddress) {
                                getScreen().editStack.add(EditKind.editAddrFrom);
                                getScreen().reload();
                            } else {
                                getScreen().onBack();
                                Address address = getScreen().getCurrentAddress();
                                if(address != null && AddressUtils.isValidLocation(address.lat, address.lon)) {
                                    MaximaClientServiceProxy.getInstance().submitPacket(new MoveMapEvent(new LatLon(address.lat, address.lon)));
                                }
                                getScreen().reload();
                            }
                        } catch (Exception ne) {
                            // Any exception from the navigation above is only logged, so the user
                            // sees no error for a failed tap.
                            Logger.logError(ne);
                        }
                    }
                });

        commentField = (EditText) view.findViewById(R.id.comment);
        entranceField = (EditText) view.findViewById(R.id.entrance);

        // The next button may be absent from the layout; the null check keeps the view usable
        // without it.
        View okButton = view.findViewById(R.id.btnNext);
        if (null != okButton) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAddress();
                }
            });
        }

        // Runs after both text fields are found, since bindAddress writes into them.
        bindAddress(view);
        return view;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Подтверждение информации по адресу подачи";
    }

    @Override
    protected void onBack()
    {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
}
