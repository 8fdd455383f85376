/*
 * Fills a ListView with past orders through the inner OrdersAdapter, which binds each row's title,
 * pickup name, route and order id. Each row's repeat button carries its item as the view tag. A
 * tap on it goes through OnRepeatListener to repeatOrder, which passes that order's payload,
 * subtitle, status and history to ScreenStack.showAddressScreen. Back and the close button both
 * pop ScreenStack.
 */
package app.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import app.activeorder.OrdersHistoryScreen;
import app.activeorder.OrdersHistoryScreen.OrderHistoryItem;
import app.nav.stack.ScreenStack;
import app.ui.adapter.Address;
import common.log.Logger;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * History list whose rows come from OrdersHistoryScreen.getOrders(). Tapping repeat opens the address
 * screen prefilled from that card.
 */
public final class OrdersHistoryFragment extends BaseFragment {
	OrdersHistoryScreen ordersModel;

	interface OnRepeatListener {
		void onRepeat(final OrderHistoryItem order);
	}

	/**
	 * Holds the list it is given, so getCount and getView read the model's orders through that
	 * reference. Item ids are simply row positions.
	 */
	class OrdersAdapter extends BaseAdapter {
		Context context;
        private OnRepeatListener repeatListener;

		private List<OrderHistoryItem> orders;

        public void setRepeatListener(OnRepeatListener l) {
            repeatListener = l;
        }

		public OrdersAdapter(Context context, List<OrderHistoryItem> orders) {
			this.context = context;
			this.orders = orders;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int i) {
			return orders.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			OrderHistoryItem item = (OrderHistoryItem) getItem(position);

			View row = view;

			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.list_item__orders_history__order_info, parent, false);
			}

			TextView dateLabel = row.findViewById(R.id.date);
			dateLabel.setText(item.title);

			TextView fromLabel = row.findViewById(R.id.addr_from);
			fromLabel.setText(item.payload.getDisplayName());

			TextView toLabel = row.findViewById(R.id.addr_to);
			toLabel.setText(buildRouteText(item.history));

			TextView idLabel = row.findViewById(R.id.id_order);
			idLabel.setText("" + item.id);

			// The item is stored in the button's tag and read back from there, so a recycled row's
			// button reports the item it was last bound to. Any exception in the callback,
			// including one from a null repeatListener, is only logged.
			row.findViewById(R.id.repeat).setTag(item);
			row.findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						repeatListener.onRepeat((OrderHistoryItem) v.getTag());
					} catch (Exception ignored) {
						Logger.d(ignored);
					}
				}
			});

			return row;
		}
	}

	/**
	 * Each stop is prefixed with the route arrow string, so stops A and B give arrow+A+arrow+B,
	 * with the arrow leading even the first stop. A null or empty route gives an empty string.
	 */
	private String buildRouteText(Vector<Address> route) {
		if (route == null || route.size() == 0) {
			return "";
		}

		StringBuilder text = new StringBuilder();

		for (int i = 0; i < route.size(); i++) {
			text.append(getString(R.string.orders_history__route_arrow));
			text.append(route.elementAt(i).getDisplayName());
		}

		return text.toString();
	}

	public static OrdersHistoryFragment newInstance() {
		return new OrdersHistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__orders_history, container, false);
		setupNavigation(view);

		TextView titleView = view.findViewById(R.id.title);

		view.findViewById(R.id.progress);

		View btnClose = view.findViewById(R.id.btnClose);
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					ScreenStack.getInstance().goBack();
				}
			});
		}

		ordersModel = (OrdersHistoryScreen) ScreenStack.getInstance().findScreen(
				OrdersHistoryScreen.class);

		if (titleView != null) {
			titleView.setText(getString(R.string.orders_history));
		}

        OrdersAdapter adapter = new OrdersAdapter(getActivity(), ordersModel.getOrders());
        // The repeat listener is set before the adapter is attached, so every tappable row already
        // forwards to repeatOrder.
        adapter.setRepeatListener(new OnRepeatListener() {
            @Override
            public void onRepeat(OrderHistoryItem order) {
				repeatOrder(order);
            }
        });

		ListView ordersView = view.findViewById(R.id.list);
		ordersView.setAdapter(adapter);

		return view;
	}

	@Override
	public String getTitle() { return "История поездок"; }

	@Override
	protected void onBack() {
		ScreenStack.getInstance().goBack();
	}

	/**
	 * Every argument comes from the history item; nothing is read from the screen's views.
	 */
	private void repeatOrder(OrderHistoryItem order) {
		ScreenStack.getInstance()
				.showAddressScreen(
						order.payload,
						order.subtitle,
						order.status,
						order.history
				);
	}
}
