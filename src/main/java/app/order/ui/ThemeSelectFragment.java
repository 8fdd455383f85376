/*
 * Lists feedback themes taken from the ServiceDeskMessagePage on the screen stack and passes a
 * tapped row's id to that page's selectTheme. If the page is missing, the stack is reloaded and
 * the bare view is returned, without navigation setup or a list. Errors from selecting or going
 * back are reported, not thrown.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.util.ErrorReporter;
import app.ui.adapter.ServiceCategoryAdapter;
import app.nav.stack.ScreenStack;
import app.activeorder.ServiceDeskMessagePage;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ThemeSelectFragment extends BaseFragment {

    ServiceDeskMessagePage themeService;

    public static BaseFragment newInstance() {
        return new ThemeSelectFragment();
    }

    @Override
    public String getTitle() {
        return "Обратная связь: Выбор темы обращения";
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        var view = layoutInflater.inflate(R.layout.fragment__service_desk_message__theme, viewGroup, false);
        // Looked up on each view creation, so the page must already be on the stack when this
        // fragment is shown.
        themeService = (ServiceDeskMessagePage) ScreenStack.getInstance().findScreen(ServiceDeskMessagePage.class);

        if (themeService == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
        setupNavigation(view);

        var listView = (ListView) view.findViewById(R.id.list);
        // The adapter's item ids decide which theme is selected, because the click handler passes
        // the id.
        listView.setAdapter(new ServiceCategoryAdapter(getActivity(), themeService.getThemes()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Passes the row id, not the position, narrowed to int.
                selectTheme((int) id);
            }
        });

        return view;
    }

    private void selectTheme(int index) {
        try {
            // Any exception from the page is reported, and the list stays on screen.
            themeService.selectTheme(index);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    @Override
    protected void onBack() {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
}
