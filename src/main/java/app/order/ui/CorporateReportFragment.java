/*
 * Builds the trips report screen over the ReportScreen model found on ScreenStack. The user picks
 * passengers, customers and a start and end date-time, presses refresh to request the report, and
 * can share the loaded trips as tab-separated text. Every filter change goes through
 * showRefreshState, which hides the list, shows the refresh button and resets the total to "0", so
 * a sum from an earlier filter is cleared. Loaded trips reach the screen only through handleEvent:
 * code 75 shows the list, gives the trips to the adapter and recomputes the total.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.activeorder.ReportScreen;
import app.event.AppEvent;
import app.nav.stack.ScreenStack;
import app.ui.adapter.TripInfoAdapter;
import app.util.ErrorReporter;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.model.NamedRef;
import ru.calbeto.maximaclient.app.corporate.TripInfo;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class CorporateReportFragment extends BaseFragment {
	ReportScreen reportModel;

	TripInfoAdapter tripsAdapter;
	/**
	 * passengers holds getPassengers() and customers holds getCustomers(). Their ids are matched
	 * against getServiceIds() and getTariffIds() respectively.
	 */
	Vector<NamedRef> passengers;
	Vector<NamedRef> customers;

	ListView tripsList;

	/**
	 * waitCover, tripsList and refreshContainer are switched together by refreshReport,
	 * showTripsList and showRefreshState. Each of these makes one of the three VISIBLE and sets
	 * the other two to GONE.
	 */
	View waitCover;
	View refreshContainer;

	TextView passengersText;
	TextView customersText;
	TextView startText;
	TextView untilText;
	TextView summaryText;

	Calendar startDate = Calendar.getInstance();
	Calendar untilDate = Calendar.getInstance();

	public static CorporateReportFragment newInstance() {
		return new CorporateReportFragment();
	}

	/**
	 * Shares the model's current trips as plain text through the system chooser. The output is one
	 * quoted header row, then one tab-separated row per trip ending in a newline. For a trip with
	 * amount 350 the last column is formatNumber(350.0, 2). With a null or empty trip list it only
	 * shows a message and shares nothing.
	 */
	private void exportTrips() {
		try {
			Vector<TripInfo> trips = reportModel.getTrips();

			if (trips == null || trips.size() == 0) {
				ScreenStack
						.getInstance()
						.showMessageRes(
								R.string.corporate_report__export__message__no_data);
				return;
			}

			StringBuilder data = new StringBuilder();

			data.append("\"Date\"\t\"From\"\t\"To\"\t\"Client\"\t\"Passenger\"\t\"Cost\"\n");

			for (int i = 0; i < trips.size(); i++) {
				TripInfo trip = trips.elementAt(i);

				data.append(trip.date);
				data.append('\t');
                data.append(trip.addressFrom);
				data.append('\t');
                data.append(trip.addressTo);
                data.append('\t');
                data.append(trip.customer);
                data.append('\t');
                data.append(trip.passenger);
                data.append('\t');
                data.append(StringUtils.formatNumber(trip.amount, 2));
                data.append('\n');
			}
            ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(getActivity());
            shareBuilder.setText(data.toString());
            shareBuilder.setType("text/plain");
            shareBuilder.startChooser();
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	/**
	 * Called only after both the date dialog and the following time dialog are confirmed;
	 * TimeSetListener makes the call.
	 */
	interface DateSelectedListener {
		void onDateSelected(Calendar selectedDate);
	}

	/**
	 * The same Calendar goes to DateSetListener both as the object to write into and as the source
	 * of the initial hour and minute. The chosen values therefore overwrite initialDate itself,
	 * and that object is what reaches onDateSelected.
	 */
	public void showDatePicker(Calendar initialDate, final DateSelectedListener onDateSelected) {
		DateSetListener dset = new DateSetListener(this, initialDate, onDateSelected, initialDate);

		(new DatePickerDialog(getContext(), dset,
				initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH),
				initialDate.get(Calendar.DAY_OF_MONTH))).show();
	}

	void pickDate(Calendar initialDate, DateSelectedListener onDateSelected) {
		// A null initialDate is replaced by the current time, so a first pick starts from now.
		if (initialDate == null) {
			initialDate = Calendar.getInstance();
		}

		showDatePicker(initialDate, onDateSelected);
	}

	private void pickStartDate() {
		try {
			// The model's from-date Calendar is passed as the picker's target. The callback stores
			// the result with setFromDate and refreshes the label, which also drops the view back
			// to the refresh state.
			pickDate(reportModel.getFromDate(), new DateSelectedListener() {
				@Override
				public void onDateSelected(Calendar selectedDate) {
					reportModel.setFromDate(selectedDate);
					updateStartText();
				}
			});
		} catch (Exception err) {
			ErrorReporter.report(getContext(), err);
		}
	}

	private void pickEndDate() {
		try {
			pickDate(reportModel.getToDate(), new DateSelectedListener() {
				@Override
				public void onDateSelected(Calendar selectedDate) {
					reportModel.setToDate(selectedDate);
					updateUntilText();
				}
			});
		} catch (Exception err) {
			ErrorReporter.report(getContext(), err);
		}
	}

	private void refreshReport() {
		try {
			// Without a complete period only a message is shown and nothing is requested. With a
			// period the wait cover replaces both the list and the refresh button until
			// handleEvent receives code 75 or 76.
			if (!reportModel.hasPeriod()) {
				ScreenStack
						.getInstance()
						.showMessageRes(
								R.string.corporate_report__trips__filter_not_ready);
				return;
			}

			setViewVisibility(waitCover, View.VISIBLE);
			setViewVisibility(tripsList, View.GONE);
			setViewVisibility(refreshContainer, View.GONE);

			reportModel.requestReport();
		} catch (Exception err) {
			ErrorReporter.report(getContext(), err);
		}
	}

	private void showTripsList() {
		setViewVisibility(waitCover, View.GONE);
		setViewVisibility(tripsList, View.VISIBLE);
		setViewVisibility(refreshContainer, View.GONE);
	}

	private void showRefreshState() {
		setViewVisibility(waitCover, View.GONE);
		setViewVisibility(tripsList, View.GONE);
		setViewVisibility(refreshContainer, View.VISIBLE);

		// Zeroing the total here means every filter change also clears the last sum.
		summaryText.setText("0");
	}

	private void updateCustomersText() {
		showRefreshState();

		// Names are listed in the order of the selected tariff ids, and each id is checked against
		// every customer. A customer matching two selected ids appears twice, and a selected id
		// with no customer adds nothing. A null selection returns after the refresh state is
		// applied and leaves the previous label text as it was.
		Vector<Integer> active = reportModel.getTariffIds();

		if (active == null) {
			return;
		}

		StringBuilder list = new StringBuilder();
		// first is false only for the first appended name and true for every later one; it is the
		// flag that appendSeparated receives.
		boolean first = false;

		for (int i = 0; i < active.size(); i++) {
			int activeId = active.elementAt(i);

			for (int j = 0; j < customers.size(); j++) {
				if (customers.elementAt(j).getId() == activeId) {
					StringUtils.appendSeparated(list,
							customers.elementAt(j).getName(), ", ", first);
					first = true;
				}
			}
		}

		customersText.setText(getString(R.string.corporate_report_creator) + " " + list.toString());
	}

	private void updatePassengersText() {
		// Same matching as updateCustomersText, but passengers are matched against the service
		// ids.
		showRefreshState();

		Vector<Integer> active = reportModel.getServiceIds();

		if (active == null) {
			return;
		}

		StringBuilder list = new StringBuilder();
		boolean first = false;

		for (int i = 0; i < active.size(); i++) {
			int activeId = active.elementAt(i);

			for (int j = 0; j < passengers.size(); j++) {
				if (passengers.elementAt(j).getId() == activeId) {
					StringUtils.appendSeparated(list,
							passengers.elementAt(j).getName(), ", ", first);
					first = true;
				}
			}
		}

		passengersText.setText(getString(R.string.corporate_report_passengers) + " " + list.toString());
	}

	private void updateStartText() {
		// A null from-date leaves the label text unchanged, but the refresh state is still
		// applied.
		showRefreshState();

		Calendar d = reportModel.getFromDate();

		if (d == null) {
			return;
		}

		startText.setText(StringUtils.formatDateTime(d));
	}

	private void updateUntilText() {
		showRefreshState();

		Calendar d = reportModel.getToDate();

		if (d == null) {
			return;
		}

		untilText.setText(StringUtils.formatDateTime(d));
	}

	private void updateSummary() {
		// Adds up the amount of every trip in the model. For amounts 120.5 and 79.5 the label
		// shows formatNumber(200.0, 2), and a null or empty list shows "0".
		Vector<TripInfo> trips = reportModel.getTrips();

		if (trips == null || trips.size() == 0) {
			summaryText.setText("0");
			return;
		}

		double sum = 0.0;

		for (int i = 0; i < trips.size(); i++) {
			sum += trips.elementAt(i).amount;
		}

		summaryText.setText(StringUtils.formatNumber(sum, 2));
	}

	private void showPassengersDialog() {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());

			ad.setTitle(R.string.corporate_report__trips__passengers_selector__title);

			final Map<Integer, Boolean> selection = new HashMap<Integer, Boolean>();
			final Vector<Integer> active = reportModel.getServiceIds();

			final Vector<Integer> selectedIds = active == null ? new Vector<Integer>()
					: active;
			// checked starts from the model's service ids and is the one state shared by the
			// dialog and both listeners. Ticks update it, and Ready rebuilds the id list from it
			// in passenger order. Closing the dialog without Ready leaves the model unchanged.
			final boolean[] checked = new boolean[passengers.size()];
			final String[] items = new String[passengers.size()];

			for (int i = 0; i < passengers.size(); i++) {
				items[i] = passengers.elementAt(i).getName();
				checked[i] = selectedIds.contains(passengers.elementAt(i).getId());
			}

			ad.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
					selection.put(which, isChecked);
					checked[which] = isChecked;
				}
			});

			ad.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// For passengers with ids 4, 7 and 9 and a saved selection of 7, checked
					// starts as false, true, false. Ticking the first row then makes Ready store 4
					// and 7 and redraw the label.
					Vector<Integer> selectionIds = new Vector<>();

					for (int k = 0; k < passengers.size(); k++) {
						if (checked[k]) {
							selectionIds.add(passengers.elementAt(k).getId());
						}
					}

					reportModel.setServiceIds(selectionIds);

					updatePassengersText();
				}
			});

			ad.create().show();
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	/**
	 * Mirror of showPassengersDialog, working over customers and the tariff ids.
	 */
	private void showCustomersDialog() {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());

			ad.setTitle(R.string.corporate_report__trips__customers_selector__title);

			final Map<Integer, Boolean> selection = new HashMap<Integer, Boolean>();
			final Vector<Integer> active = reportModel.getTariffIds();

			final Vector<Integer> selectedIds = active == null ? new Vector<Integer>()
					: active;
			final boolean[] checked = new boolean[customers.size()];
			final String[] items = new String[customers.size()];

			for (int i = 0; i < customers.size(); i++) {
				items[i] = customers.elementAt(i).getName();
				checked[i] = selectedIds.contains(customers.elementAt(i).getId());
			}

			ad.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
					selection.put(which, isChecked);
					checked[which] = isChecked;
				}
			});

			ad.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Vector<Integer> selectionIds = new Vector<>();

					for (int k = 0; k < customers.size(); k++) {
						if (checked[k]) {
							selectionIds.add(customers.elementAt(k).getId());
						}
					}

					reportModel.setTariffIds(selectionIds);

					updateCustomersText();
				}
			});

			ad.create().show();
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__corporate__report_trips, container, false);
		setupNavigation(view);

		TextView titleView = view.findViewById(
				R.id.title);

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

		reportModel = (ReportScreen) ScreenStack.getInstance()
				.findScreen(ReportScreen.class);
		// customers and passengers are read once here. The dialogs and label updates use these
		// references rather than asking the model again.
		customers = reportModel.getCustomers();
		passengers = reportModel.getPassengers();

		if (titleView != null) {
			titleView.setText(getString(R.string.corporate_report__trips__title));
		}

		tripsAdapter = new TripInfoAdapter(getActivity());

		tripsList = view.findViewById(R.id.trips);
		tripsList.setAdapter(tripsAdapter);

		summaryText = view.findViewById(R.id.summ);

		passengersText = view.findViewById(R.id.passengers_list);
		view.findViewById(R.id.passengers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPassengersDialog();
			}
		});

		customersText = view.findViewById(R.id.customers_list);
		view.findViewById(R.id.customers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomersDialog();
			}
		});

		startText = view.findViewById(R.id.start_text);
		view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickStartDate();
			}
		});

		untilText = view.findViewById(R.id.until_text);
		view.findViewById(R.id.until).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickEndDate();
			}
		});

		view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshReport();
			}
		});

		view.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportTrips();
			}
		});

		waitCover = view.findViewById(R.id.waitCover);
		refreshContainer = view.findViewById(R.id.refreshBtnContainer);

		// Each update starts with showRefreshState, which needs summaryText, waitCover and
		// refreshContainer already bound. The final showRefreshState leaves the refresh state with the
		// total "0", even after updateSummary.
		updateCustomersText();
		updatePassengersText();
		updateStartText();
		updateUntilText();
		updateSummary();
		showRefreshState();

		return view;
	}

	@Override
	public String getTitle() { return "Кабинет юр. лица: Отчёт \"История поездок\""; }

	@Override
	protected void handleEvent(final AppEvent event) {
		switch (event.code) {
			// Code 76 only switches the visibility back to the refresh state and leaves the
			// adapter's trips as they were.
			case 76:
				showRefreshState();
				break;

			// trips report has been received
			case 75:
				// The list becomes visible before the adapter gets the new trips. The total is
				// recomputed from the same trips.
				showTripsList();
				tripsAdapter.setTrips(reportModel.getTrips());
				updateSummary();
				break;

			default:
				super.handleEvent(event);
				break;
		}
	}

	@Override
	protected void onBack() {
		ScreenStack.getInstance().goBack();
	}
}
