/*
 * Shows the user's bonus history, which is fetched asynchronously through the ReferencesPage found
 * on the ScreenStack. onCreateView shows a waiting indicator, hides the list and posts
 * requestHistory, which stores a fresh id in lastRequestId and sends the request under that id.
 * The reply comes back through handleEvent as event code 10, and only a reply carrying the latest
 * id is handled. A failed reply, or one whose parsed body holds an error, shows a message and
 * leaves the screen. A good reply hands its HistoryItem vector to HistoryAdapter and swaps the
 * indicator for the list.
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

import java.util.Vector;

import app.activeorder.ReferencesPage;
import app.api.response.ItemListResponse;
import app.util.ErrorReporter;
import app.event.AppEvent;
import app.event.ReplyEvent;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import ru.calbeto.maximaclient.app.HistoryItem;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class BonusHistoryFragment extends BaseFragment {
    /**
     * Cached page, filled lazily by getReferralService.
     */
    ReferencesPage referralService;

    View waitingIndicator;
    View rootView;
    ListView historyList;



    public static BonusHistoryFragment newInstance() {
        return new BonusHistoryFragment();
    }
    /**
     * 0 until a request is sent, and handleEvent drops replies with id 0, so a reply cannot be
     * matched before any request exists.
     */
    long lastRequestId = 0;

    /**
     * With no page on the stack nothing is sent and the indicator stays up; any exception is shown
     * and the screen is left.
     */
    private void requestHistory(){
        try{
            if (getReferralService() != null){
                lastRequestId = IdGenerator.nextLongId();
                getReferralService().requestBonusHistory(lastRequestId);
            }
        } catch (Exception e){
            ErrorReporter.showError(getActivity(), e);
            ScreenStack.getInstance().goBack();
        }
    }

    /**
     * Only a non-null lookup result is cached, so later calls retry while the stack has no page.
     */
    protected final ReferencesPage getReferralService(){
        if (referralService == null)referralService = (ReferencesPage)ScreenStack.getInstance().findScreen(ReferencesPage.class);
        return referralService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment__bonuses_history, container, false);
        setupNavigation(rootView);

        waitingIndicator = rootView.findViewById(R.id.waitingIndicator);
        waitingIndicator.setVisibility(View.VISIBLE);

        historyList = (ListView)rootView.findViewById(R.id.items);
        // The list stays invisible until a successful reply makes it visible.
        historyList.setVisibility(View.INVISIBLE);

        // Posted so the request goes out after the view is returned; the reply is handled later in
        // handleEvent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestHistory();
            }
        });

        return rootView;
    }

    @Override
    public String getTitle(){
        return "Рефералка: история бонусов";
    }

    @Override
    protected void handleEvent(AppEvent e){
        // response to the bonus history request
        if (e.code == 10){
            ReplyEvent event = (ReplyEvent) e;
            // Each request overwrites lastRequestId, so only the newest reply is used. For
            // example, after requests 5 and 6, a reply with id 5 is ignored.
            if (event.requestId != 0 && event.requestId == lastRequestId) {
                // Both a transport failure and an error inside the parsed response show the
                // message and pop the screen.
                if (event.failed) {
                    ScreenStack.getInstance().showMessage(event.errorMessage);
                    ScreenStack.getInstance().goBack();
                } else {
                    ItemListResponse response = ItemListResponse.fromObject(event.data);
                    if (response.hasError()) {
                        ScreenStack.getInstance().showMessage(response.getErrorMessage());
                        ScreenStack.getInstance().goBack();
                    } else {

                        // The adapter keeps the response's vector itself, so the row count follows
                        // that vector.
                        historyList.setAdapter(new HistoryAdapter(getActivity(), response.items));


                        setViewVisibility(waitingIndicator,View.GONE);
                        setViewVisibility(historyList, View.VISIBLE);

                    }
                }
            }
        } else super.handleEvent(e);
    }

    @Override
    protected void onBack(){
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    /**
     * Binds HistoryItems to rows, and each row's id is simply its position.
     */
    class HistoryAdapter extends BaseAdapter {
        Vector<HistoryItem> items;
        Context context;
        public HistoryAdapter(Context contexst, Vector<HistoryItem> items){
            this.items = items;
            this.context = contexst;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.elementAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled rows are reused, which is safe because every branch below sets the
            // visibility of both delta views.
            if (view == null) view = LayoutInflater.from(context).inflate(R.layout.list_item__bonus_history, viewGroup, false);
            HistoryItem item = (HistoryItem)getItem(i);

            ((TextView)view.findViewById(R.id.date)).setText(item.date);
            ((TextView)view.findViewById(R.id.comment)).setText(item.comment);

            // The sign picks the view. A delta of 0 or more goes to pos_delta, so 0 shows "0"
            // there; a negative one goes to neg_delta, so -15 shows "-15".
            if (item.delta >= 0){
                ((TextView)view.findViewById(R.id.pos_delta)).setText(""+item.delta);
                view.findViewById(R.id.pos_delta).setVisibility(View.VISIBLE);
                view.findViewById(R.id.neg_delta).setVisibility(View.GONE);
            } else {
                ((TextView)view.findViewById(R.id.neg_delta)).setText(""+item.delta);
                view.findViewById(R.id.pos_delta).setVisibility(View.GONE);
                view.findViewById(R.id.neg_delta).setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
