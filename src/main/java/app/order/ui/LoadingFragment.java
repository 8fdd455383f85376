/*
 * Shows a loading screen for corporate account information, titled with the order title taken from
 * the ReportScreen on the screen stack. Its close button and back both go back one screen.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.nav.stack.ScreenStack;
import app.activeorder.ReportScreen;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class LoadingFragment  extends BaseFragment {
    ReportScreen reportScreen;

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__corporate__loading, container, false);
        setupNavigation(v);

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

        // The ReportScreen must be on the stack whenever the layout has a title view, since
        // getOrderTitle is called on it without a null check. The title is the corporate_title
        // string formatted with that order title.
        reportScreen = (ReportScreen) ScreenStack.getInstance().findScreen(ReportScreen.class);
        if (titleView != null) {
            titleView.setText(getString(R.string.corporate_title, reportScreen.getOrderTitle()));
        }

        return v;
    }

    @Override
    public String getTitle() {
        return "Кабинет юр. лица: Загрузка информации по юр. лицу";
    }

    @Override
    protected void onBack() {
        ScreenStack.getInstance().goBack();
    }
}
