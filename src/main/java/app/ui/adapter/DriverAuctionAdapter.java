/*
 * Lists driver offers held as MapMarker objects below a fixed header row, so list position p shows
 * marker p - 1. Each offer row shows the marker's subtitle, label, owner name and source name, its
 * icon or a default picture, and optionally a distance from the last stored position and a score
 * with a count. The accept button carries its row's marker as a tag, and a tap hands that marker
 * to the AuctionAcceptListener. setAuctions swaps the whole vector, while refresh only redraws.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import app.util.DoubleUtils;
import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.org11400.disp2.R;

public final class DriverAuctionAdapter extends BaseAdapter {

  public interface AuctionAcceptListener
  {
    void onAccept(MapMarker auction);
  }

  /**
   * Public, so it can be set directly or through setAcceptListener; while it is null, accept taps
   * do nothing.
   */
  public AuctionAcceptListener acceptListener;
  Context context;
  /**
   * Held by reference, not copied; a null or empty vector also hides the header.
   */
  Vector<MapMarker> auctions;

  public DriverAuctionAdapter(Context context, Vector<MapMarker> auctions)
  {
    this.context = context;
    this.auctions = auctions;
  }

  public void setAuctions(Vector<MapMarker> auctions)
  {
    this.auctions = auctions;
    notifyDataSetChanged();
  }

  public void setAcceptListener(AuctionAcceptListener l)
  {
    acceptListener = l;
  }

  public void refresh()
  {
    notifyDataSetChanged();
  }

  // The first row is the header
  @Override
  public int getCount()
  {
    // Example: 3 markers give 4 rows, while an empty or null vector gives 0 rows, so the header
    // appears only when there is at least one offer.
    return auctions == null || auctions.size() == 0 ? 0 : auctions.size() + 1;
  }

  @Override
  public Object getItem(int position) {
    // Valid only for positions 1 and above; position 0 is the header and would index -1.
    return auctions.elementAt(position - 1);
  }

  @Override
  public long getItemId(int position) {
    // The header gets id 0, and offer rows use the marker's type as id, so ids can repeat across
    // rows.
    return position == 0 ? 0 : auctions.elementAt(position - 1).getType();
  }

  @Override
  public int getItemViewType(int position)
  {
    // Two view types keep header and offer views from being recycled into each other.
    return position == 0 ? 0 : 1;
  }

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    if(position == 0)
    {
      if(view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.list_item__driver_auction_info__heder, viewGroup, false);
      }
      return view;
    }
    if(view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.list_item__driver_auction_info, viewGroup, false);
      // The listener is attached only when the view is created. It reads the marker from the tag
      // that every bind refreshes, so a recycled view accepts the marker it currently shows.
      view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if(v != null) {
            MapMarker m = (MapMarker)v.getTag();
            if(acceptListener != null)
              acceptListener.onAccept(m);
          }
        }
      });
    }



    MapMarker m = (MapMarker)getItem(position);
    view.findViewById(R.id.accept).setTag(m);

    // Distance is hidden when the marker has no position or no last location is stored. Otherwise
    // it is shown in km with one decimal, followed by a suffix from resources.
    if(LatLon.isEmptyPoint(m.getPosition()) || AddressUtils.isEmptyLocation(AppSettings.lastLatitude, AppSettings.lastLongitude))
    {
      view.findViewById(R.id.distance).setVisibility(View.GONE);
    }
    else {
      view.findViewById(R.id.distance).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.distance)).setText(StringUtils.formatNumber(AddressUtils.distance(AppSettings.lastLatitude, AppSettings.lastLongitude, m.getPosition().latitude, m.getPosition().longitude), 1) + context.getString(R.string.service__auction_km));
    }

    ((TextView)view.findViewById(R.id.fio)).setText(m.getSubtitle());
    ((TextView)view.findViewById(R.id.car_info)).setText(m.getLabel());
    ((TextView)view.findViewById(R.id.price)).setText(m.getOwner().getName());
    ((TextView)view.findViewById(R.id.time)).setText(m.getSource().getName());

    // A marker without a bitmap gets the default picture.
    if(m.getIcon() == null)
      ((ImageView)view.findViewById(R.id.photo)).setImageResource(R.drawable.drivertorg);
    else
      ((ImageView)view.findViewById(R.id.photo)).setImageBitmap(m.getIcon());


    // The score block is made INVISIBLE, keeping its space, when getDistance is invalid or
    // negative. The count appears in parentheses only when getPriority is non-zero; for example,
    // 12 shows as "(12)".
    if(DoubleUtils.isInvalid(m.getDistance()) || m.getDistance () < 0)
      view.findViewById(R.id.scoresContainer).setVisibility(View.INVISIBLE);
    else {
      view.findViewById(R.id.scoresContainer).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.scores)).setText(String.format("%s", StringUtils.formatNumber(m.getDistance(), 1)));
      if (m.getPriority() != 0)
        ((TextView) view.findViewById(R.id.scoresCount)).setText(String.format("(%d)", m.getPriority()));
      else
        ((TextView) view.findViewById(R.id.scoresCount)).setText("");
    }


    return view;
  }
}
