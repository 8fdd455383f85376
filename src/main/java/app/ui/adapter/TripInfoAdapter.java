/*
 * Lists trip records with date, start address and amount to two decimals. It also shows
 * destination, customer and passenger lines, each hidden when its text is empty. setTrips copies
 * the given items into the adapter's own vector and redraws the list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import app.util.StringUtils;
import ru.calbeto.maximaclient.app.corporate.TripInfo;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class TripInfoAdapter  extends BaseAdapter {
  Context context;
  /**
   * Created once in the constructor and only refilled, never replaced, so getCount works before
   * setTrips is called.
   */
  Vector<TripInfo> trips;

  public TripInfoAdapter(Context context)
  {
    trips = new Vector<TripInfo>();
    this.context = context;
  }
  public void setTrips(Vector<TripInfo> trips)
  {
    new Vector<TripInfo>();
    // The vector is cleared and refilled, so later changes to the caller's vector do not reach the
    // list; the argument must not be null for addAll.
    this.trips.clear();
    this.trips.addAll(trips);
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {

    return trips.size();
  }

  @Override
  public Object getItem(int position)
  {

    return trips.elementAt(position);
  }

  @Override
  public long getItemId(int position)
  {

    return position;
  }


  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    if(view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.list_item__corporate__trip_info, viewGroup, false);
    }

    TripInfo info = (TripInfo)getItem(i);

    ((TextView)view.findViewById(R.id.date)).setText(info.date);
    ((TextView)view.findViewById(R.id.addrFrom)).setText(info.addressFrom);
    // Each optional line is set to either VISIBLE or GONE on every bind, so a recycled row does
    // not keep the previous trip's line.
    if(StringUtils.isEmpty(info.addressTo) == false) {
      view.findViewById(R.id.addrToContainer).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.addrTo)).setText(info.addressTo);
    } else  {
      view.findViewById(R.id.addrToContainer).setVisibility(View.GONE);
    }


    if(StringUtils.isEmpty(info.customer) == false) {
      view.findViewById(R.id.customer_container).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.customer)).setText(info.customer);
    }
    else
      view.findViewById(R.id.customer_container).setVisibility(View.GONE);

    if(StringUtils.isEmpty(info.passenger) == false) {
      view.findViewById(R.id.passenger_container).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.passenger)).setText(info.passenger);
    }
    else
      view.findViewById(R.id.passenger_container).setVisibility(View.GONE);
    ((TextView)view.findViewById(R.id.value)).setText(StringUtils.formatNumber(info.amount, 2));

    return view;
  }
}
