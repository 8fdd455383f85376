/*
 * Lists service desk themes by name, from a copy of the vector given at construction that cannot
 * be replaced afterwards. Each row's text view carries the theme id as its tag, the same value
 * getItemId returns.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.servicedesk.ServiceDeskTheme;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ServiceCategoryAdapter extends BaseAdapter {
  Vector<ServiceDeskTheme> categories;
  Context context;

  public ServiceCategoryAdapter(Context context, Vector<ServiceDeskTheme> categories)
  {
    this.categories = new Vector<ServiceDeskTheme>();
    // A null argument gives an empty list instead of throwing.
    if(categories != null)
      this.categories.addAll(categories);
    this.context = context;
  }

  @Override
  public int getCount() {
    return categories.size();
  }

  @Override
  public Object getItem(int i) {
    return categories.elementAt(i);
  }

  @Override
  public long getItemId(int i) {
    return categories.elementAt(i).id;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    if(view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.list_item__service_desk_category_ex, viewGroup, false);


    }

    ServiceDeskTheme category = (ServiceDeskTheme)getItem(position);
    ((TextView)view.findViewById(R.id.text)).setText(category.name);
    ((TextView) view.findViewById(R.id.text)).setTag(category.id);
    return view;
  }
}
