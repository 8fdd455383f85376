/*
 * Lists PendingAlert messages with a title and content, shown as plain text or through
 * Html.fromHtml once setHtmlEnabled(true) is called. The adapter keeps its own Vector filled from
 * the constructor argument, so the caller's vector is never changed. New alerts enter only through
 * prependNewMessages, which puts them at the top.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.alert.PendingAlert;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class MessageAdapter extends BaseAdapter {
  Vector<PendingAlert> messages;
  Context context;
  /**
   * False by default; changing it does not redraw the list by itself.
   */
  boolean showHtml;
  public MessageAdapter(Context applicationContext, Vector<PendingAlert> messages) {
    this.messages = new Vector<PendingAlert>();
    if(messages != null)
      this.messages.addAll(messages);
    context = applicationContext;
  }

  public void setHtmlEnabled(boolean enabled)
  {
    showHtml = enabled;
  }

  // Adds messages not yet shown (a zero id is never treated as a duplicate) to the top
  public void prependNewMessages(Vector<PendingAlert> alerts)
  {
    Vector<PendingAlert> toAdd = new Vector<PendingAlert>();
    toAdd.addAll(alerts);
    // Walking backwards lets removeElementAt(i) drop an item without shifting the ones not yet
    // checked. Example: incoming ids 5 and 7, with 7 already listed, leave only 5.
    for(int i=toAdd.size() - 1; i >= 0; i--)
    {
      PendingAlert alert = toAdd.elementAt(i);
      for(int j=0; j<messages.size(); j++)
      {
        // Alerts are checked only against those already listed, so duplicates within one incoming
        // batch are all kept.
        if(alert.id == messages.elementAt(j).id && alert.id != 0)
        {
          toAdd.removeElementAt(i);
          break;
        }
      }
    }
    if(toAdd.size() > 0) {
      // New alerts go in at index 0 in their incoming order; the list is notified only when
      // something was added.
      messages.addAll(0, toAdd);
      notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    return messages.size();
  }

  @Override
  public Object getItem(int position) {
    return messages.elementAt(position);
  }

  @Override
  public long getItemId(int position) {
    // The row id is the alert id, so alerts with id 0 share an id.
    return messages.elementAt(position).id;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    if(view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.list_item__message, viewGroup, false);


    }

    PendingAlert alert = (PendingAlert) getItem(position);

    if(showHtml) {
      ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(alert.title));
      ((TextView) view.findViewById(R.id.content)).setText(Html.fromHtml(alert.content));
    } else {
      ((TextView) view.findViewById(R.id.title)).setText(alert.title);
      ((TextView) view.findViewById(R.id.content)).setText(alert.content);
    }

    return view;
  }
}
