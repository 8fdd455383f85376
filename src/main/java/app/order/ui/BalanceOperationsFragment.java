package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.nav.stack.ScreenStack;
import app.activeorder.ReportScreen;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.corporate.OperationRecord;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Balance operations report taken from ReportScreen, shown as rows of date, name and amount.
 */
public final class BalanceOperationsFragment  extends BaseFragment {
    ReportScreen reportScreen;

    public static BalanceOperationsFragment create() {
        return new BalanceOperationsFragment();
    }

    /**
     * One map per operation. A null input gives an empty list, and the list then shows no rows.
     */
    private List<? extends Map<String, ?>> buildRows(Vector<OperationRecord> items) {
        Vector<Map<String, Object>> rows = new Vector<Map<String, Object>>();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                OperationRecord opNoteRecord = items.elementAt(i);

                Map<String, Object> row = new HashMap<String, Object>();
                // These keys must match the from-array passed to SimpleAdapter in onCreateView.
                row.put("date", opNoteRecord.getDate());
                row.put("name", opNoteRecord.getName());
                row.put("value", StringUtils.formatNumber(opNoteRecord.getAmount(), 2));

                rows.add(row);
            }
        }

        return rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__corporate__report_balance_operations, container, false);
        initViews(v);

        TextView titleView = (TextView)v.findViewById(R.id.title);
        v.findViewById(R.id.progress);


        View btnClose = v.findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenStack.getInstance().goBack();
                }
            });
        }

        // ReportScreen must already be on the stack. Its operations are read right away.
        reportScreen = (ReportScreen) ScreenStack.getInstance().findScreen(ReportScreen.class);
        if (titleView != null) {
            titleView.setText(getString(R.string.corporate_report__balance_operations__title));
        }

        // The from keys and to ids pair by position: date to R.id.date, name to R.id.info, value
        // to R.id.value.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), buildRows(reportScreen.getOperations()),
                R.layout.list_item__corporate__balance_operation_info,
                new String[] { "date", "name", "value" },
                new int[] { R.id.date, R.id.info, R.id.value });

        ListView operationList = (ListView)v.findViewById(R.id.list);
        operationList.setAdapter(adapter);

        return v;
    }

    @Override
    public String getTitle() {
        return "Кабинет юр. лица: Отчёт \"История операций\"";
    }

    @Override
    protected void onBack() {
        ScreenStack.getInstance().goBack();
    }
}
