/*
 * Feeds a list widget the route's stops followed by one fixed add row. Every call reads the
 * caller's vector again, so changes show once notifyDataSetChanged runs; subclasses get edit and
 * delete clicks with the row's position and address.
 */
package app.core.client.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The route's stops, one row each (view type 0), then the add-address row (view type 3). The list
 * is the caller's own vector, read live. A row's edit button asks onEdit; in edit mode its delete
 * button shows and asks onRemove.
 */
public abstract class AddressListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    Vector<Address> addresses;
    boolean editMode;

    public AddressListAdapter(Context context, LayoutInflater inflater, Vector<Address> addresses) {
        this.context = context;
        this.inflater = inflater;
        this.addresses = addresses;
    }

    protected abstract void onRemove(int position, Address address);

    protected abstract void onEdit(int position, Address address);

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    private int addressCount() {
        return addresses == null ? 0 : addresses.size();
    }

    @Override
    public int getCount() {
        // The extra row is the add row, so a null or empty vector still yields one row.
        return addressCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add row has no backing address and returns null.
        return position < addressCount() ? addresses.elementAt(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three addresses, positions 0 to 2 get type 0 and position 3 gets type 3.
        return position < addressCount() ? 0 : 3;
    }

    @Override
    public int getViewTypeCount() {
        // Four rather than two, because the framework requires every type returned by
        // getItemViewType to be below this count, and type 3 is used.
        return 4;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (getItemViewType(position) == 3) {
            // A recycled view is returned as is, since the add row binds no data and the framework
            // only recycles it within the same type.
            return view != null ? view : inflater.inflate(R.layout.list_item__address_add, parent, false);
        }
        if (view == null) {
            view = inflater.inflate(R.layout.list_item__address_to, parent, false);
        }
        // position is below the address count here, so elementAt stays in range while the vector
        // is unchanged since getCount.
        final Address address = addresses.elementAt(position);
        ((TextView) view.findViewById(R.id.text)).setText(address.getDescription(context));
        // Listeners are replaced on every bind, so a recycled row reports the position and address
        // it now shows, not the ones it showed before.
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEdit(position, address);
            }
        });
        View delete = view.findViewById(R.id.delete);
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemove(position, address);
            }
        });
        return view;
    }
}
