/*
 * Drives the active-order screen once a car is assigned: it inflates the layout, wires buttons to
 * the ActiveOrderScreen view model found on the ScreenStack, and mirrors the order onto the map by
 * submitting MoveMapEvent, MapMarkerCommand and FitPointsEvent packets through
 * MaximaClientServiceProxy. refreshView is the central redraw, run from onCreateView and again
 * when handleEvent receives code 35; other codes show cancel reasons, a new driver, the arrival
 * dialog or call-button updates. The vertical mapOffset is measured on the first pre-draw and
 * reused for later map moves, and shownDriver lets that pre-draw recentre on a driver shown
 * earlier. Marker 1 is the car, 1001 the pickup point and 1002 the destination.
 */
package app.order.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.CustomCancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.calbeto.maximaclient.org11400.disp2.R;
import app.activeorder.ActiveOrderScreen;
import app.nav.model.ScreenFlags;
import app.nav.stack.ScreenStack;
import app.event.AppEvent;
import app.event.MoveMapEvent;
import app.event.DriverArrivedEvent;
import app.event.DriverEvent;
import app.event.MapMarkerCommand;
import app.event.FitPointsEvent;
import app.util.ErrorReporter;
import common.log.Logger;
import lib.core.util.geo.AddressUtils;

public class ActiveOrderFragment extends BaseFragment implements ScreenFlags {
    /**
     * Cached on the first getViewModel call; showDriver reads this field directly, behind a null
     * check.
     */
    private ActiveOrderScreen viewModel;

    //viewes
    TextView titleView;

    View arriveContainer;
    TextView arriveTimeText;

    View cancelOrderPanel;
    LinearLayout cancelReasonList;

    View callButton;
    View driverContainer;
    TextView driverName;
    TextView carInfo;
    TextView carNumber;
    View carLocationButton;
    View mainButton;

    LayoutInflater inflater;

    /**
     * The view the map is aligned to; its layout changes and its first pre-draw produce the map
     * offset events.
     */
    View mapCover;
    /**
     * Pixels from the fragment's vertical centre to mapCover's centre, computed once in the
     * pre-draw listener and 0 until then; it is attached to each crew MoveMapEvent and returned by
     * getLevel.
     */
    int mapOffset = 0;

    /**
     * Last crew passed to showDriver; the pre-draw listener recentres on its location once
     * mapOffset is known.
     */
    CrewInfo shownDriver;

    public static ActiveOrderFragment newInstance() {
        return new ActiveOrderFragment();
    }

    /**
     * Set only after the pre-draw listener has computed mapOffset, so that work runs once per
     * fragment instance.
     */
    boolean mapOffsetApplied = false;

    /**
     * Looks up the ActiveOrderScreen on the ScreenStack on first use and caches it; later calls
     * return the cached instance without asking the stack again.
     */
    protected final ActiveOrderScreen getViewModel() {
        if (viewModel == null) {
            viewModel = (ActiveOrderScreen) ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
        }
        return viewModel;
    }

    @Override
    public int getLevel() {
        return mapOffset;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    public boolean isMapVisible() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    /**
     * With billing enabled, calling depends only on the order's BillingInfo: it must exist, allow
     * binding and have an active tariff; allowCallToDriver is consulted only when billing is off.
     * Example: billing on and no BillingInfo for the order key gives GONE even if
     * allowCallToDriver is true.
     */
    private void updateCallButton() {
        boolean canCall = false;
        if (AppSettings.billingEnabled) {
            BillingInfo bi = MaximaClientServiceProxy.getInstance().findBillingInfoFor(getViewModel().getOrder().getKey());
            if (bi != null && bi.isBindingAvailable() && bi.getTariff().isActive())
                canCall = true;
        } else if (AppSettings.allowCallToDriver) {
            canCall = true;
        }
        callButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
    }

    private void onCallClick() {
        getViewModel().callDriver();
    }

    /**
     * A CustomCancelReason first asks for free text in a dialog and cancels only from the positive
     * button, after the typed text is written into the reason; the negative button or dismissing
     * the dialog leaves the order as it is. Any other reason cancels at once.
     */
    private void cancelWithReason(final CancelReason reason) {
        if (reason instanceof CustomCancelReason) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            View view = inflater.inflate(R.layout.dialog__custom_input, null, false);
            final TextView reasonInput = (TextView) view.findViewById(R.id.reason);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    reason.setText(reasonInput.getText().toString());
                    getViewModel().cancelOrder(reason);
                    di.dismiss();
                }
            };
            dialog.setView(view);
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.common_text_ready, listener); //common_text_ready
            dialog.setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
            // Focus is requested after show(), once the dialog and its input field are attached.
            reasonInput.requestFocus();

        } else {
            getViewModel().cancelOrder(reason);
        }
    }

    private void onCarLocationClick(View view) {
        getViewModel().requestCrewPosition();
    }

    /**
     * crew must be non-null here, since its location is read directly. With a known location the
     * map moves to the car using mapOffset and the car marker is placed; otherwise the driver
     * controls are hidden and a null-point car marker command is sent. The car and pickup
     * positions are then gathered so the map can fit them.
     */
    private void showDriver(CrewInfo crew) {
        showDriverInfo(crew);
        Vector<LatLon> points = new Vector<>();

        if (!AddressUtils.isEmptyLocation(crew.location)) {
            MoveMapEvent crewEvent = new MoveMapEvent(crew.location);
            crewEvent.offset = this.mapOffset;
            MaximaClientServiceProxy.getInstance().submitPacket(crewEvent);
            setViewVisibility(driverContainer, View.VISIBLE);
            // Marker id 1 carries the car icon; handleEvent checks this id to show or hide the
            // driver controls.
            MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1, crew.location, R.drawable.bigcar, false));
            points.add(crew.location);
        } else {
            setViewVisibility(driverContainer, View.GONE);
            MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1, null, R.drawable.bigcar, true));
        }
        // Subclass hook, called before shownDriver is updated.
        onDriverBound(crew);
        this.shownDriver = crew;

        if (viewModel != null) {
            Order order = viewModel.getOrder();
            if (order != null) {
                Address a = order.getFrom();
                if (a != null)
                    if (!LatLon.isEmptyPoint(a.getLocation()))
                        points.add(a.getLocation());
            }
        }

        // Example: car known and pickup empty gives one point; car unknown and pickup known gives
        // one point; both empty sends no fit event.
        if (points.size() > 0)
            MaximaClientServiceProxy.getInstance().submitPacket(new FitPointsEvent(points));
    }

    /**
     * Empty hook for subclasses; receives the same crew that showDriver is displaying.
     */
    protected void onDriverBound(CrewInfo driver) {

    }

    private void showArriveTime(String time) {
        // The container is shown even for a null time, in which case the text keeps whatever it
        // held before.
        setViewVisibility(arriveContainer, View.VISIBLE);
        if (time != null)
            arriveTimeText.setText(String.format(getString(R.string.active_order__with_driver__arrive_info), time));
    }

    /**
     * Each row's tag is its index in the vector returned by getOrderItems, and the shared listener
     * maps a clicked tag back to that element, so the rows and the listener must use the same
     * captured vector.
     */
    private void showCancelReasons() {
        this.cancelOrderPanel.setVisibility(View.VISIBLE);
        final Vector orderItems = getViewModel().getOrderItems();

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    int itemNum = (Integer) v.getTag();
                    cancelWithReason((CancelReason) orderItems.elementAt(itemNum));
                } catch (Exception e) {
                    // A bad tag or a non-CancelReason element is logged instead of crashing the
                    // click.
                    Logger.logException(e);
                }
            }
        };

        // Clearing first keeps repeated calls from stacking duplicate rows.
        cancelReasonList.removeAllViews();
        for (int i = 0; i < orderItems.size(); i++) {
            CancelReason cr = (CancelReason) orderItems.elementAt(i);
            View reasontView = inflater.inflate(R.layout.list_item__cancel_order_reason_ex, cancelReasonList, false);
            TextView nameView = (TextView) reasontView.findViewWithTag("text");
            nameView.setText(cr.getText());
            reasontView.setTag(i);
            reasontView.setOnClickListener(listener);
            cancelReasonList.addView(reasontView);
        }
    }

    /**
     * A null crew clears the name and hides the car model and number views, so no stale values
     * stay on screen.
     */
    private void showDriverInfo(CrewInfo crew) {
        if (crew != null) {
            setViewVisibility(this.carInfo, View.VISIBLE);
            setViewVisibility(this.carNumber, View.VISIBLE);
            driverName.setText(crew.driverName);
            carInfo.setText(crew.carModel);
            carNumber.setText(crew.carNumber);
        } else {
            driverName.setText("");
            setViewVisibility(this.carInfo, View.GONE);
            setViewVisibility(this.carNumber, View.GONE);
        }
    }

    /**
     * Refreshes the fragment's driver panel and shows a dialog with the car model and number whose
     * left button only dismisses it; any failure while building the dialog is logged rather than
     * thrown.
     */
    private void showArrivedDialog(CrewInfo crew) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog__active_order__driver_arrived, null);
            showDriverInfo(crew);
            ((TextView) dialogView.findViewById(R.id.carInfo)).setText(crew.carModel);
            ((TextView) dialogView.findViewById(R.id.carNum)).setText(crew.carNumber);
            builder.setView(dialogView);
            builder.setCancelable(true);

            final AlertDialog dialog = builder.create();
            dialogView.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        ErrorReporter.reportError(ActiveOrderFragment.this.getContext(), e);
                    }
                }
            });
            dialog.show();

        } catch (Throwable t) {
            Logger.logThrowable(t);
        }
    }

    /**
     * Failures from requestCancel are reported through ErrorReporter with the activity as context.
     */
    void onMainButtonClick() {
        try {
            ActiveOrderScreen screen = getViewModel();
            screen.requestCancel();
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment__active_order__with_auto_ex, container, false);
        setupNavigation(view);
        this.cancelOrderPanel = view.findViewById(R.id.cancel_order);
        this.setClickListener(this.cancelOrderPanel, R.id.btnCancel_CancelOrderDlg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrderPanel.setVisibility(View.GONE);
            }
        });

        this.cancelReasonList = (LinearLayout) view.findViewById(R.id.cancel_order_list);
        this.arriveContainer = view.findViewById(R.id.arriveContainer);
        this.arriveTimeText = (TextView) view.findViewById(R.id.arriveTime);
        // Arrival time stays hidden until refreshView sees the Leave status together with a time.
        setViewVisibility(this.arriveContainer, View.GONE);
        this.mapCover = view.findViewById(R.id.map_cover);
        this.titleView = (TextView) view.findViewById(R.id.title);

        this.callButton = view.findViewById(R.id.call);
        if (this.callButton != null) {
            this.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCallClick();
                }
            });
        }

        this.setViewVisibility(driverContainer, View.GONE);
        carLocationButton = view.findViewById(R.id.car_location);
        if (carLocationButton != null) {
            carLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCarLocationClick(view);
                }
            });

            // The car-location button starts hidden; handleEvent shows it when marker 1 receives a
            // non-empty point.
            carLocationButton.setVisibility(View.GONE);
        }

        // Returning true consumes every touch on this overlay, so touches never reach the views
        // beneath it.
        view.findViewById(R.id.map_events_locker).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        this.driverName = (TextView) view.findViewById(R.id.fio);
        this.carInfo = (TextView) view.findViewById(R.id.carInfo);
        this.carNumber = (TextView) view.findViewById(R.id.carNum);
        this.mainButton = view.findViewById(R.id.btnMain);
        if (mainButton != null) {
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMainButtonClick();
                }
            });
        }

        this.mapCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom
            ) {
                MoveMapEvent crewEvent = new MoveMapEvent(null);
                // Half the change in mapCover's height is sent as a pan offset with no target
                // point. Example: the height shrinks from 400 to 300 px, giving (400 - 300) / 2 =
                // 50; growth gives a negative value.
                crewEvent.offset = (oldBottom - oldTop - (bottom - top)) / 2;
                MaximaClientServiceProxy.getInstance().submitPacket(crewEvent);
            }
        });

        // Runs on every pre-draw but does its work once: it waits for getView, measures both
        // centres, then recentres on the known driver or starts the searching state. Returning
        // true never holds back drawing.
        this.mapCover.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        try {
                            if (!ActiveOrderFragment.this.mapOffsetApplied) {
                                View fragmentView = getView();
                                // The flag stays false here, so the next pre-draw tries again.
                                if (fragmentView == null)
                                    return true;
                                int mapCenter = fragmentView.getTop() + fragmentView.getHeight() / 2;
                                int controlCenter = ActiveOrderFragment.this.mapCover.getTop() + ActiveOrderFragment.this.mapCover.getHeight() / 2;
                                // Example: fragment top 0 and height 1000 give mapCenter 500;
                                // mapCover top 100 and height 400 give controlCenter 300;
                                // mapOffset is 200.
                                mapOffset = mapCenter - controlCenter;
                                if (shownDriver != null && !LatLon.isEmptyPoint(shownDriver.location)) {
                                    MoveMapEvent crewEvent = new MoveMapEvent(shownDriver.location);
                                    crewEvent.offset = mapOffset;
                                    MaximaClientServiceProxy.getInstance().submitPacket(crewEvent);
                                } else getViewModel().showSearching();

                                ActiveOrderFragment.this.mapOffsetApplied = true;
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        return true;
                    }
                });

        try {
            refreshView();
        } catch (Exception e) {
            Logger.logException(e);
            // Any refreshView failure during creation reloads the screen rather than leaving the
            // view partly populated.
            ScreenStack.getInstance().reloadScreen(null);
        }

        return view;
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: найден авто";
    }

    @Override
    protected void onDetachedHook() {
        // Both route markers get a null-point command before the base detach logic runs.
        MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1001, null, 0, true));
        MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1002, null, 0, true));
        super.onDetachedHook();
    }

    /**
     * If the view model no longer has an order, the screen is reloaded and nothing else is drawn.
     * Otherwise driver (only when a crew is set), arrival time, call button, both route markers,
     * title and main button are redrawn from the current order.
     */
    protected void refreshView() {
        ActiveOrderScreen screen = getViewModel();
        Order order = screen.getOrder();
        if (order == null) { // if order has died
            ScreenStack.getInstance().reloadScreen(screen);
            return;
        }

        if (order.hasCrew()) {
            this.showDriver(order.getCrew());
        }

        // The arrival time shows only in the Leave status when the order has one; every other case
        // hides it.
        if (order.getStatus() == OrderStatus.Leave && order.hasArriveTime())
            showArriveTime(order.getArriveTime());
        else
            setViewVisibility(arriveContainer, View.GONE);

        updateCallButton();

        // from is dereferenced without a null check, unlike to below, so the order must carry a
        // pickup address.
        final Address from = order.getFrom();
        if (!AddressUtils.hasNoCoords(from.lat, from.lon)) {
            MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1001, new LatLon(from.lat, from.lon), R.drawable.mappointa, false));
        } else MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1001, null, 0, true));

        final Address to = order.getTo();
        if (to != null && !AddressUtils.hasNoCoords(to.lat, to.lon)) {
            MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1002, new LatLon(to.lat, to.lon), R.drawable.mappointb, false));
        } else
            MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1002, null, 0, true));

        if (this.titleView != null) {
            this.titleView.setText(OrderHelper.stateText(this.getResources(), order.getStatus(), order.isPreliminary));
        }

        // INVISIBLE rather than GONE keeps the main button's space in the layout once the order
        // has started.
        if (OrderHelper.isStarted(order.getStatus())) {
            mainButton.setVisibility(View.INVISIBLE);
        } else {
            mainButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleEvent(AppEvent event) {
        // Events are matched by numeric code and cast to the subtype each case expects;
        // super.handleEvent runs after the switch for every event, handled or not.
        switch (event.code) {
            case 35: {
                this.refreshView();
                break;
            }
            case 72: {
                this.showCancelReasons();
                break;
            }
            case 33: {
                DriverEvent crewEvent = (DriverEvent) event;
                this.showDriver(crewEvent.driver);
                break;
            }
            case 41: {
                DriverArrivedEvent driverArrived = (DriverArrivedEvent) event;
                showArrivedDialog(driverArrived.crew);
                break;
            }
            case 34: {
                MapMarkerCommand markerCmd = (MapMarkerCommand) event;
                // Only the car marker toggles the driver controls: an empty point hides them and
                // any other point shows them.
                if (markerCmd.markerId == 1) {
                    if (this.carLocationButton != null)
                        this.carLocationButton.setVisibility(LatLon.isEmptyPoint(markerCmd.point) ? View.GONE : View.VISIBLE);
                    this.setViewVisibility(this.driverContainer, LatLon.isEmptyPoint(markerCmd.point) ? View.GONE : View.VISIBLE);
                }
                break;
            }
            case 36: {
                updateCallButton();
                break;
            }
            // Codes 36 and 70 both only re-evaluate the call button.
            case 70:
                updateCallButton();
                break;
        }
        super.handleEvent(event);
    }

}
