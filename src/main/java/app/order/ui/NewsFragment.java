/*
 * Shows news in a swipeable list with pull-to-refresh. The adapter starts with the news the
 * service proxy already holds; a refresh sends a request with a fresh id, and handleEvent accepts
 * only the reply whose id matches, prepending its items. Tapping a row opens its title and content
 * in a message dialog, while deleting or swiping a row open marks the item read on the screen
 * stack and removes it. The empty view follows the adapter count after each load and removal.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Vector;

import app.event.AppEvent;
import app.event.ReplyEvent;
import app.news.NewsItem;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import common.log.Logger;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class NewsFragment extends BaseFragment {
    private ListView newsList;
    private SwipeRefreshLayout refreshLayout;
    private NewsAdapter adapter;
    private View emptyView;

    /**
     * Id of the latest news request; replies carrying any other id are ignored, so an older reply
     * that arrives late cannot add items.
     */
    private long requestId;
    private View waitingView;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadNews();
            }
        });

        newsList = (ListView) rootView.findViewById(R.id.list);
        emptyView = rootView.findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);

        waitingView = rootView.findViewById(R.id.rlWaiting);

        // The adapter must be set before updateEmptyView, which reads its count.
        adapter = new NewsAdapter(getActivity().getLayoutInflater(), MaximaClientServiceProxy.getInstance().getNews());
        newsList.setAdapter(adapter);

        updateEmptyView();

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position, id);
            }
        });

        return rootView;
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the item read on the screen stack before removing it from the adapter; if marking
     * fails, the item stays in the list and the error is logged and shown.
     */
    private void removeNews(NewsItem item) {
        try {
            ScreenStack.getInstance().markNewsRead(item);
            adapter.removeItem(item);
        } catch (Exception ex) {
            Logger.logError(ex);
            showAlert(ex.getMessage());
        }

    }

    private void loadNews() {
        // Each call takes a new id, so a second pull-to-refresh makes the reply to the first one
        // stale.
        requestId = IdGenerator.nextLongId();

        MaximaClientServiceProxy.getInstance().requestNews(requestId);
    }

    private void onDeleteClicked(final NewsItem item) {
        removeNews(item);
    }

    private void onNewsClicked(NewsItem item) {
        openNews(item);
    }

    private void onItemClicked(int position, long id) {
       NewsItem item = (NewsItem)adapter.getItem(position);
       openNews(item);
    }

    private void reloadNews() {
        try{
            loadNews();
        } catch (Exception ex) {
            Logger.logError(ex);
            showAlert(ex.getMessage());
        }
    }

    @Override
    protected void handleEvent(AppEvent event) {
        switch (event.code) {
            case 10:
                ReplyEvent newsEvent = (ReplyEvent)event;

                // On a match the refresh spinner stops whether or not the request failed; a
                // failure shows its message and leaves the list unchanged.
                if (newsEvent.requestId == requestId) {
                    setLoading(false);
                    if (newsEvent.failed) {
                        showAlert(newsEvent.errorMessage);
                    }
                    else {
                        adapter.prependNews((List) newsEvent.data);
                    }
                }
                break;
        }

        super.handleEvent(event);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            waitingView.setVisibility(View.VISIBLE);
        }
        else {
            refreshLayout.setRefreshing(false);
            waitingView.setVisibility(View.GONE);

            updateEmptyView();
        }
    }

    void openNews(NewsItem item) {
        showMessageDialog(item.getTitle(), item.getContent());
    }

    /**
     * Holds the news in a vector indexed by list position; generateView creates row views and
     * fillValues fills them.
     */
    class NewsAdapter extends com.daimajia.swipe.adapters.BaseSwipeAdapter
    {
        Vector<NewsItem> newsItems;
        LayoutInflater inflater;

        public NewsAdapter(LayoutInflater inflater, Vector<NewsItem> items) {
            super();

            this.inflater = inflater;
            // A null list is replaced by an empty vector; otherwise the passed vector itself is
            // kept, so inserts and removals here change that vector.
            this.newsItems = (items == null ? new Vector<NewsItem>() : items);
            setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeItem;
        }

        /**
         * Opening a swipe row removes that item. The removal is posted to the handler, so it runs
         * after the current callback returns.
         */
        @Override
        public void openItem(final int position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeNews(newsItems.get(position));
                    }
                    catch (Exception ex) {
                        Logger.logError(ex);
                    }
                }
            });
        }

        @Override
        public void fillValues(int position, View view) {
            NewsItem newsItem = newsItems.get(position);

            // Tags carry the item to the shared click listeners set in generateView. Reused views get new
            // tags on every bind.
            view.findViewById(R.id.llContent).setTag(newsItem);
            view.findViewById(R.id.delete).setTag(newsItem);
            ((TextView)view.findViewById(R.id.title)).setText(newsItem.getTitle());
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            View v = inflater.inflate(R.layout.news_item_unread, parent, false);
            v.findViewById(R.id.llContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewsClicked((NewsItem) v.getTag());
                }
            });

            v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClicked((NewsItem)v.getTag());
                }
            });

            return v;
        }

        @Override
        public int getCount() {
            return newsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return newsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are split into two view types by isAllowPush, which matches the count of 2 from
         * getViewTypeCount; the list view needs every type to be below that count.
         */
        @Override
        public int getItemViewType(int position) {
            return newsItems.get(position).isAllowPush() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Walks the new items from last to first and inserts each at index 0, so they keep their
         * order ahead of the old ones: adding a, b to x gives b, x and then a, b, x. A null list
         * changes nothing except the empty view.
         */
        public void prependNews(List<NewsItem> items) {
            if (items != null) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    newsItems.insertElementAt(items.get(i), 0);
                }

                notifyDataSetChanged();
            }

            updateEmptyView();
        }

        /**
         * The empty view is refreshed only when the last item goes; open swipe rows are closed
         * before the list is told its data changed.
         */
        public void removeItem(NewsItem item) {
            newsItems.remove(item);
            if ( newsItems.size() == 0) {
                updateEmptyView();
            }

            closeAllItems();
            notifyDatasetChanged();
        }
    }
}
