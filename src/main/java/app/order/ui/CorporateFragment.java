package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activeorder.ReportScreen;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import app.util.StringUtils;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Main corporate-cabinet screen. Its data comes from the ReportScreen already on the screen stack,
 * not from fragment arguments.
 */
public final class CorporateFragment extends BaseFragment {
	ReportScreen corporateModel;

	public static CorporateFragment newInstance() {
		return new CorporateFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__corporate__main, container, false);
		bindViews(view);

		TextView titleView = view.findViewById(R.id.title);

		// The click only asks the model to reload. Nothing here waits for the result, and any
		// exception is reported rather than thrown.
		view.findViewById(R.id.corporateBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalanceClick();
            }
		});

		view.findViewById(R.id.btnCorporateShowTrips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowTripsClick();
            }
		});

		// The close button is optional in the layout, hence the null check. The balance view below
		// has no check and must exist.
		View btnClose = view.findViewById(R.id.btnClose);
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					ScreenStack.getInstance().goBack();
				}
			});
		}

		// Must run before the title and balance are filled. The cast assumes findScreen returns a
		// ReportScreen.
		corporateModel = (ReportScreen) ScreenStack.getInstance().findScreen(ReportScreen.class);

		if (titleView != null) {
			titleView.setText(getString(R.string.corporate_title,
					corporateModel.getOrderTitle()));
		}

		TextView balance = view.findViewById(R.id.corp_balance);
		// The balance is shown with two decimal places.
		balance.setText(StringUtils.formatNumber(corporateModel.getBalance(), 2));

		return view;
	}

	@Override
	public String getTitle() { return "Кабинет юр. лица: Главное окно кабинета"; }

	@Override
	protected void onBack() {
		ScreenStack.getInstance().goBack();
	}

	private void onBalanceClick() {
		try {
			corporateModel.reloadOperations();
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private void onShowTripsClick() {
		try {
			corporateModel.reloadTrips();
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}
}
