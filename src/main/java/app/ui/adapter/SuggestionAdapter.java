/*
 * Feeds a list view from two vectors joined end to end: the items first, then the search results.
 * Positions below items.size() index the items, and the rest index the results. Every mutator
 * calls notifyDataSetChanged so the view redraws. The current item is compared by reference when
 * rendering, so it is bold only if that very object is in one of the lists.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Address search suggestions: the items set with setItems (saved addresses), then the geocoder's
 * results. The current item is shown in bold; setMapCenter makes it the result nearest the map
 * centre.
 */
public class SuggestionAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    final Vector<Address> items = new Vector<>();
    final Vector<Address> searchResults = new Vector<>();
    /**
     * Compared by identity in getView; null means no row is bold.
     */
    Address currentItem;

    public SuggestionAdapter(Context context, LayoutInflater inflater, List<Address> items) {
        this.context = context;
        this.inflater = inflater;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Replaces the whole list, search results included.
     */
    public void setItems(List<? extends Address> items) {
        this.items.clear();
        this.items.addAll(items);
        // Old search results are dropped as well, so results must be set again after the items
        // change.
        searchResults.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the results shown after the items.
     */
    public void setSearchResults(List<Address> results) {
        searchResults.clear();
        if (results != null) {
            searchResults.addAll(results);
        }
        notifyDataSetChanged();
    }

    public void setCurrentItem(Address item) {
        currentItem = item;
        notifyDataSetChanged();
    }

    /**
     * The search result nearest the centre becomes the current item; with no results there is
     * none.
     */
    public void setMapCenter(LatLon center) {
        Address nearest = null;
        // Starting at Float.MAX_VALUE lets the first result take the lead. With no results,
        // nearest stays null and the highlight is cleared.
        float nearestDistance = Float.MAX_VALUE;
        // Location.distanceBetween writes the distance in metres into element 0 of this reused
        // array.
        float[] distance = new float[1];
        for (Address address : searchResults) {
            Location.distanceBetween(center.latitude, center.longitude, address.getLat(), address.getLon(), distance);
            // Strict less-than keeps the earlier result when two are equally near.
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = address;
            }
        }
        setCurrentItem(nearest);
    }

    /**
     * The user has chosen a row, so no suggestion stays marked.
     */
    public void onItemPicked() {
        setCurrentItem(null);
    }

    @Override
    public int getCount() {
        return items.size() + searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        // E.g. with 2 items and 3 results, position 3 maps to searchResults.get(1).
        return position < items.size() ? items.get(position) : searchResults.get(position - items.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The name over the full name; an address without a name shows its full name alone.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused; only a missing row is inflated from the platform's two-line
        // layout.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Address address = (Address) getItem(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView description = (TextView) view.findViewById(android.R.id.text2);
        String name = address.getName();
        // Null and empty names count as unnamed. The title then shows the full name and the second
        // line is blanked, which also clears any text left in a recycled row.
        boolean named = name != null && name.length() > 0;
        title.setText(named ? name : address.getFullName());
        // Set on every bind so that a recycled row that was bold is reset.
        title.setTypeface(null, address == currentItem ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(named ? address.getFullName() : "");
        return view;
    }
}
