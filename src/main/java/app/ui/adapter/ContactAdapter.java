/*
 * Lists contacts by name and phone and keeps a multiple selection, shown as a check mark on each
 * selected row. toggleSelection flips one contact, refreshes the list and reports the whole
 * selection to the SelectionListener. clearSelection empties the selection and refreshes the list
 * without notifying the listener. getSelected returns the live Vector, so callers that change it
 * must refresh the list themselves.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.contacts.ContactItem;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ContactAdapter extends BaseAdapter {
  Context context;
  private List<ContactItem> contacts;
  /**
   * Membership uses contains and remove, so it follows ContactItem.equals; toggling never adds the
   * same item twice.
   */
  private Vector<ContactItem> selected;
  private SelectionListener selectionListener;

  public interface SelectionListener{
    void onSelectionChanged(Vector<ContactItem> selected);
  }
  public ContactAdapter(Context context)
  {
    this.context = context;
    // Both collections start empty, so getCount works before setContacts is called.
    selected = new Vector<ContactItem>();
    contacts = new Vector<ContactItem>();
  }

  public void toggleSelection(ContactItem item){
    // Example: toggling the same contact twice leaves the selection as it was.
    if(selected.contains(item))
      selected.remove(item);
    else
      selected.add(item);
    notifyDataSetChanged();
    notifyDataSetInvalidated();
    if(selectionListener != null)
      selectionListener.onSelectionChanged(selected);
  }

  public void clearSelection()
  {
    selected.removeAllElements();
    notifyDataSetChanged();
    notifyDataSetInvalidated();
  }

  public Vector<ContactItem> getSelected()
  {
    return selected;
  }

  public void setContacts(List<ContactItem> contacts)
  {
    // Held by reference; it must not be null because getCount calls size() on it.
    this.contacts = contacts;
    notifyDataSetChanged();
    notifyDataSetInvalidated();
  }

  public void setSelectionListener(SelectionListener l)
  {
    selectionListener = l;
  }

  @Override
  public int getCount()
  {
    return contacts.size();
  }

  @Override
  public Object getItem(int position)
  {
    return contacts.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    final ContactItem item = (ContactItem) getItem(i);

    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.list_item__contact__with_selection, viewGroup, false);
    }
    View v = null;
    if(selected.contains(item))
      v = view.findViewById(R.id.check);
    else
      v = view.findViewById(R.id.check);
    // Visibility is recomputed on every bind because a reused view may still show the previous
    // row's check mark.
    v.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
    ((TextView)view.findViewById(R.id.name)).setText(item.getName());
    ((TextView)view.findViewById(R.id.phone)).setText(item.getPhone());
    return view;
  }
}
