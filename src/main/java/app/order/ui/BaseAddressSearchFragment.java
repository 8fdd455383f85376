/*
 * Drives an address search screen. Each text change rebuilds the list: first the saved addresses
 * that match the text, then, after a one-second pause and only with at least three non-blank
 * characters, results from the geocoder search service. Every remote request gets a new id in
 * lastRequestId. Results are applied on the handler only while their id still equals that field,
 * so later typing, clearing or a short query quietly discards late answers. Tapping a row either
 * hands a final point to the subclass or copies the row's text back into the field to search
 * again. Remote search runs only once a subclass has set searchService.
 */
package app.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import app.ui.adapter.Address;
import app.ui.adapter.SavedAddress;
import app.ui.adapter.SuggestionAdapter;
import geocoder.Geocoder.ResultListener;
import geocoder.Geocoder.SearchListener;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.ui.controls.CustomAutoCompleteTextView;

/**
 * Base for address search screens. Subclasses supply the layout, title and hint, and handle the
 * picked point, submit and reload. The list mixes saved service items, filtered locally, with
 * remote geocoder results that are debounced and matched by request id.
 */
public abstract class BaseAddressSearchFragment extends BaseFragment {

    /**
     * Bound to R.id.btnNext in onCreateView. Its click reaches onSubmit through onNextPressed,
     * which shows any exception instead of letting it escape the click.
     */
    protected TextView nextButton;

    /**
     * Until a subclass assigns this, performSearch only filters saved addresses and never shows
     * the progress icon.
     */
    protected SearchListener searchService;

    /**
     * Id of the newest remote request, or 0 when no pending result should be accepted.
     */
    private long lastRequestId = 0;
    /**
     * Created in onCreateView, so it is null until the view exists; loadDefaultItems checks for
     * that.
     */
    SuggestionAdapter adapter;

    /**
     * Fetched once in onCreate and used only to bring up the soft keyboard in focusSearchField.
     */
    InputMethodManager inputMethod;

    protected CustomAutoCompleteTextView searchField;
    protected View bottomPanel;

    /**
     * Inflated in onCreateView, which looks up title, search, searchIcon, progressIcon, clear,
     * items and btnNext and uses most of them without a null check, so the layout must contain
     * them.
     */
    protected abstract int getLayoutId();
    protected abstract int getTitleId();
    protected abstract int getSearchHintId();

    /**
     * Called only for suggestions of type house or place, with the entry converted by
     * Address.fromRecord.
     */
    protected abstract void onPointSelected(ru.calbeto.maximaclient.app.Address pt);
    protected abstract void onSubmit();
    protected abstract void onReload();


    /**
     * Every place in this class that changes the two icons sets one visible and the other
     * invisible; the progress icon shows while a remote request is pending.
     */
    View progressIcon;
    View searchIcon;
    View clearButton;
    ListView itemsList;

    /**
     * Called from onCreateView once searchField, searchIcon, progressIcon and bottomPanel are set;
     * clearButton and itemsList are still null at that point.
     */
    protected void setupViews(View v){

    }

    /**
     * Hook for subclasses to reshape remote results before display. By default it passes the same
     * vector through.
     */
    protected List<Address> toItemList(Vector<Address> items){
        return items;
    }

    /**
     * When true, a completed batch of remote results also passes the map centre from AppSettings
     * to the adapter; subclasses return false to skip that.
     */
    protected boolean shouldUpdateSelection(){
        return true;
    }

    /**
     * Runs on every text change, so it has to stay cheap until the debounced remote call.
     */
    protected void performSearch(final String query) {
        try {
            clearButton.setVisibility(StringUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);

            // The list is emptied first so that nothing from the previous query stays visible
            // while it is rebuilt.
            adapter.setCurrentItem(null);
            adapter.setItems(new Vector<>());

            // The saved addresses are read from the screen stack on every edit rather than cached,
            // so changes to them show up with the next keystroke.
            Vector<SavedAddress> defaultItems = ScreenStack.getInstance().getFavoriteAddresses();
            Vector<SavedAddress> newItems = null;
            // An empty query shows all saved items. Otherwise an item matches when the query is a
            // case-insensitive substring of its description or its name. For example, "len"
            // matches "Lenina 5".
            if (StringUtils.isEmpty(query)){
                // The copy means the adapter is never handed the screen stack's own vector; the
                // filtered branch builds a fresh vector as well.
                newItems = new Vector<>(defaultItems);
            } else {
                newItems = new Vector<>();
                for (SavedAddress r:defaultItems){
                    if ( r.getFullName().toLowerCase().contains(query.toLowerCase()) ||
                         r.getName().toLowerCase().contains(query.toLowerCase())
                    )newItems.add(r);
                }
            }
            adapter.setItems(newItems);

            adapter.notifyDataSetChanged();

            // The remote search needs at least 3 non-blank characters. "ab " trims to 2, so it
            // only filters locally. The untrimmed query is what gets sent.
            if (!StringUtils.isEmpty(query) && query.trim().length() > 2) {

                // Restricted search with no region set returns here, before the progress icon is
                // shown.
                if (AppSettings.restrictedSearch && AppSettings.searchRegionId == -1) return;

                if (searchService != null) {
                    // A new id makes results of any earlier request stale. Both result checks
                    // below compare against this field.
                    lastRequestId = IdGenerator.nextLongId();

                    searchIcon.setVisibility(View.INVISIBLE);
                    progressIcon.setVisibility(View.VISIBLE);

                    // Debounce: only the text left unchanged for 1 s is actually sent. Each
                    // keystroke replaces the scheduled search.
                    if (pendingSearch != null)handler.removeCallbacks(pendingSearch);

                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // lastRequestId is read when the delayed runnable runs. Any later
                                // keystroke that gets this far replaces both the id and the
                                // runnable, so the id sent is always the newest one.
                                searchService.search(lastRequestId, query, new ResultListener() {
                                    @Override
                                    public void onResults(final long requestId, final Vector<Address> items, final boolean complete) {
                                        // ignore results of outdated requests
                                        if (requestId == lastRequestId){

                                            // Results may arrive on another thread, so view
                                            // changes are posted to the handler. The id is checked
                                            // again there because a newer request can start
                                            // between the post and the run.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (requestId == lastRequestId){
                                                        adapter.setSearchResults(toItemList(items));
                                                        // Partial results update the list but keep the
                                                        // progress icon until the final batch.
                                                        if (complete) {

                                                            searchIcon.setVisibility(View.VISIBLE);
                                                            progressIcon.setVisibility(View.INVISIBLE);

                                                            // The map centre is read when the final batch is
                                                            // applied, not when the request was sent.
                                                            if (shouldUpdateSelection())adapter.setMapCenter(new LatLon(AppSettings.mapLatitude,AppSettings.mapLongitude));
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // A failure to start the search only restores the search icon; the
                                // saved matches already shown stay in the list.
                                Logger.error(e);
                                searchIcon.setVisibility(View.VISIBLE);
                                progressIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    };

                    postDelayedSearch();


                }
            } else {
                // A short or empty query stops remote search. With the id reset, results of
                // earlier requests no longer match and are dropped.
                searchIcon.setVisibility(View.VISIBLE);
                progressIcon.setVisibility(View.INVISIBLE);
                lastRequestId = 0;

                if (pendingSearch != null)handler.removeCallbacks(pendingSearch);
            }
        } catch (Exception e) {
            // Any failure while rebuilding the list is reported with a user-facing message, and
            // the search icon is shown again.
            searchIcon.setVisibility(View.VISIBLE);
            progressIcon.setVisibility(View.INVISIBLE);
            ErrorReporter.report(getString(R.string.error_on_address_search_light), e);
        }
    }

    /**
     * The delay is in milliseconds.
     */
    private void postDelayedSearch() {
        handler.postDelayed(pendingSearch, 1000);
    }

    /**
     * Only fills the list when the field is empty and the adapter exists, so typed text is not
     * overwritten.
     */
    protected void loadDefaultItems(){
        if (searchField != null && StringUtils.isEmptyText(searchField.getText())){
            if (adapter != null)adapter.setItems(ScreenStack.getInstance().getFavoriteAddresses());

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null here because a fragment is attached before onCreate runs.
        inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    Runnable pendingSearch = null;

    /**
     * Only afterTextChanged does any work. Every edit, including the setText calls in clearSearch
     * and selectSuggestion, starts performSearch with the whole text.
     */
    class SearchTextWatcher implements TextWatcher {
        public SearchTextWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
            performSearch(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    protected void onViewReady(View view){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        setupNavigation(view);

        ((TextView) view.findViewById(R.id.title)).setText(getTitleId());

        bottomPanel = view.findViewById(R.id.bottom);

        searchIcon = view.findViewById(R.id.searchIcon);
        progressIcon = view.findViewById(R.id.progressIcon);

        searchField = (CustomAutoCompleteTextView)view.findViewById(R.id.search);
        searchField.setHint(getSearchHintId());

        searchField.addTextChangedListener(new SearchTextWatcher());
        // This is the view's own autocomplete threshold. Remote search uses the separate length
        // check in performSearch.
        searchField.setThreshold(4);


        setupViews(view);

        view.findViewById(R.id.progress);

        view.findViewById(R.id.empty);

        clearButton = view.findViewById(R.id.clear);
        // Hidden at start; performSearch shows it whenever the text is non-empty.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clearSearch();
            }

        });

        // setupViews runs before this line, so subclasses cannot rely on the adapter there.
        adapter = new SuggestionAdapter(getActivity(), getActivity().getLayoutInflater(), null) {

        };

        itemsList = (ListView) view.findViewById(R.id.items);
        itemsList.setAdapter(adapter);

        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // onItemSelected may replace the field text. The text watcher then rebuilds the
                // list synchronously, so onItemPicked runs on the rebuilt list.
                onItemSelected(pos);
                adapter.onItemPicked();
            }
        });

        nextButton = (TextView)view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPressed();
            }
        });

        view.findViewById(R.id.btnNext);

        // Shows all saved addresses at start. This goes through loadDefaultItems, not
        // performSearch, so no remote search starts and the clear button stays hidden.
        loadDefaultItems();

        // Last hook for subclasses; unlike setupViews, the adapter, list and buttons are all
        // assigned by now.
        onViewReady(view);

        // The window belongs to the activity, so onDestroy has to restore this mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);



        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Reset in onDestroy rather than onDestroyView, so the resize mode holds until the
            // fragment itself goes away.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } catch (Exception e1) {
            ErrorReporter.showError(getActivity(), e1);
        }
        super.onDestroy();
    }

    private void onItemSelected(int pos) {
        try {
            // Any failure here, including the cast, is shown through ErrorReporter instead of
            // propagating out of the click.
            Address address = (Address) adapter.getItem(pos);
            selectSuggestion(address);
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    private void clearSearch() {
        // setText fires the text watcher, so performSearch runs with an empty query. Saved items
        // reappear, the pending remote search is cancelled and lastRequestId resets to 0.
        searchField.setText("");
        clearButton.setVisibility(View.INVISIBLE);
    }

    private void onNextPressed() {
        try {
            onSubmit();
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.showError(getActivity(), e);
        }
    }

    private void selectSuggestion(Address entry) {
        // "house" and "place" are final points. Any other kind puts its name (or its description
        // when the name is empty) into the field, with the cursor at the end, so the user keeps
        // refining.
        if ("house".equalsIgnoreCase(entry.getType()) || "place".equalsIgnoreCase(entry.getType())) {
            onPointSelected(
                    ru.calbeto.maximaclient.app.Address.fromRecord(entry));
        } else {
            String text = entry.getName();
            if (StringUtils.isEmpty(text)) text = entry.getFullName();
            searchField.setText(text);
            searchField.setSelection(text.length());

            // The setText above has already run performSearch for the new text; this only returns
            // focus and the keyboard to the field.
            focusSearchField();
        }
    }

    private void focusSearchField() {
        if (searchField != null) {
            searchField.focusSearch(View.FOCUS_DOWN);
            searchField.requestFocus();

            if (inputMethod != null) {
                // Flag 0 requests the keyboard without the implicit or forced show options.
                inputMethod.showSoftInput(searchField, 0);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focusing after view creation brings up the keyboard for the search field.
        focusSearchField();
    }

    @Override
    protected void onBack(){
        // Back navigation on these screens is handed to the subclass's onReload.
        onReload();
    }

}
