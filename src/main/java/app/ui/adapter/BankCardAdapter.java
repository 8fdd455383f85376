/*
 * Feeds a swipeable list of payment cards plus a trailing add row, turning each position into one
 * of five view types that choose the inflated layout. generateView inflates a row and attaches a
 * CardViewHolder to card rows only, and fillValues then binds the card at that position through
 * that holder. Holder clicks and the add button forward to the CardActionListener. The check mark
 * comes from comparing each card with the session's current card id. A swipe that opens the first
 * row is undone after a short delay instead of being kept open.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import app.payment.card.CardItem;
import app.payment.card.GooglePayCard;
import app.payment.card.NativeCard;
import app.util.ErrorReporter;
import common.log.Logger;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Rows are the cards in array order plus one trailing add row at index cards.length. View types: 0
 * for a card at position 0, 3 for NativeCard or GooglePayCard, 1 for other cards, and 2 or 4 for
 * the add row, with or without its button.
 */
public class BankCardAdapter extends BaseSwipeAdapter {

  public interface CardActionListener {
    void onSelectClicked(CardItem item);
    void onDeleteClicked(CardItem item);
    void onAddClicked();
  }

  /**
   * Every click handler calls this without a null check, so a null listener makes clicks throw;
   * the handlers catch that and log or report it.
   */
  private CardActionListener actionListener;

  LayoutInflater inflater;
  View addItemView;
  /**
   * Held as passed and read directly by getCount and getItemViewType, so it must not be null.
   */
  CardItem[] cards;
  /**
   * Chooses view type 2 or 4 for the add row, and whether its button gets a click listener.
   */
  boolean showAddButton;

  /**
   * Used only by openItem; when it is null, swipes on row 0 do nothing at all.
   */
  protected Handler handler;
  public BankCardAdapter(Context context, Handler h, CardItem[] items, boolean showAddItem,
      CardActionListener listener) {
    inflater = LayoutInflater.from(context);
    cards = items;
    actionListener = listener;
    showAddButton = showAddItem;
    handler = h;
  }

  @Override
  public int getSwipeLayoutResourceId(int i) {
    return R.id.swipeItem;
  }

  /**
   * Position 0 never reaches super.openItem: with a handler, every item is closed and the list
   * redrawn 200 ms later, so the first row springs back shut. Other positions open as usual.
   */
  @Override public void openItem(int position) {
    if(position == 0) {
      if (handler != null) {
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            try {
              // Closing every item and then notifying makes the list rebind; an exception is
              // logged rather than thrown out of the posted task.
              closeAllItems();
              notifyDataSetChanged();
            } catch (Exception e) {
              Logger.logException(e);
            }
          }
        }, 200L);
      }
    } else {
      super.openItem(position);
    }
  }


  @Override
  public void fillValues(final int position, View target) {
    int type = getItemViewType(position);
    // Add rows get no holder in generateView, so casting their tag would fail.
    if(type != 2 && type != 4)
    {
      CardViewHolder holder = (CardViewHolder)target.getTag();
      holder.bind((CardItem)getItem(position));
    }
  }

  @Override
  public View generateView(int position, ViewGroup parent) {

    int type = getItemViewType(position);
    // The default layout serves type 1; types 0 and 3 share the cash layout.
    int layout = R.layout.bank_card_item_new_ex;
    if(type == 0) {
      layout = R.layout.bank_card_cash_item_new;
    } else if(type == 2) {
      layout = R.layout.bank_card_add_item_ex;
    } else if (type == 4) {
      layout = R.layout.bank_card_add_empty_item_ex;
    } else if (type == 3) {
      layout = R.layout.bank_card_cash_item_new;
    }

    View v = inflater.inflate(layout, parent, false);
    // Card rows keep their holder as the view tag for fillValues to read back; add rows are
    // remembered in addItemView instead.
    if(type != 2 && type != 4) {
      v.setTag(new CardViewHolder(v));
    } else {
      addItemView = v;
      // Type 4 occurs only when showAddButton is false, so R.id.btn is looked up only in the type
      // 2 layout.
      if(showAddButton) {
        v.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            try {
              actionListener.onAddClicked();
            } catch (Exception e) {
              Logger.logException(e);
            }
          }
        });
      }
    }
    return v;
  }

  @Override
  public int getCount() {
    // Example: 3 cards give 4 rows; no cards give 1 row, the add row alone.
    int count = 0;
    count += cards.length;
    count += 1;

    return count;
  }

  @Override
  public Object getItem(int i) {
    // The add row has no item, so this returns null at index cards.length.
    return i == cards.length ? null : cards[i];
  }

  @Override
  public long getItemId(int i) {
    // The add row gets id -1; card rows use their array index as id.
    return i == cards.length ? -1 : i;
  }

  @Override
  public int getItemViewType(int position) {
    // The add row is checked first: with no cards it is the row at position 0.
    if(position == cards.length) {
      return showAddButton ? 2 : 4;
    } else  if(position == 0)
      return 0;
    else {
      // Example with 3 cards: position 3 is the add row, position 0 is type 0, and positions 1 and
      // 2 are type 3 or 1 depending on the card's class.
      CardItem item = cards[position];
      if(item instanceof NativeCard)
        return 3;
      if(item instanceof GooglePayCard)
        return 3;

      return 1;
    }
  }

  @Override
  public int getViewTypeCount() {
    // Must stay above the largest type returned (4), because the list sizes its recycling pools by
    // this count.
    return 5;
  }

  /**
   * Caches one card row's views and the card last bound to it. A click on the delete button
   * deletes; any other click on the row selects.
   */
  private class CardViewHolder implements View.OnClickListener
  {
    private TextView titleView;
    private ImageView checkIcon;
    private View deleteButton;
    private CardItem card;
    /**
     * The null checks let a layout leave out icon_check or delete; R.id.text is used in bind
     * without a check.
     */
    CardViewHolder(View view) {
      titleView = ((TextView) view.findViewById(R.id.text));
      checkIcon = (ImageView) view.findViewById(R.id.icon_check);
      deleteButton = view.findViewById(R.id.delete);
      view.setOnClickListener(this);
      if(deleteButton != null)
        deleteButton.setOnClickListener(this);
    }

    private void bind(CardItem card)
    {
      this.card = card;
      // The icon is set on every bind because recycled views keep the previous card's state;
      // INVISIBLE keeps the icon's space in the layout.
      if(isCurrentCard(card)) {
        if (checkIcon != null)
          checkIcon.setVisibility(View.VISIBLE);
      } else if(checkIcon!= null)
        checkIcon.setVisibility(View.INVISIBLE);
      titleView.setText(card.getPan());
    }

    @Override
    public void onClick(View v) {
      try {
        // The comparison is by view identity, so only the delete button itself routes to
        // onDeleteClicked.
        if (v == deleteButton) {
          actionListener.onDeleteClicked(card);
        } else
          actionListener.onSelectClicked(card);
      } catch (Exception e) {
        ErrorReporter.report(e);
      }
    }
  }

  // Falls back to the first card when the current card id matches none of the cards
  boolean isCurrentCard(CardItem c)
  {
    // Example: for cards A and B, a session id matching neither makes A current through the
    // fallback. A session id equal to B's id makes A return false in the loop. A null session id
    // matches no card through equalsIgnoreCase, so the fallback applies.
    String currCardId = UserSession.getInstance().getCardId();
    if(c.getCardId().equalsIgnoreCase(currCardId) == true)
      return true;
    for(CardItem _c : cards)
      if(_c.getCardId().equalsIgnoreCase(currCardId) == true)
        return false;
    if(cards.length > 0)
      return c.getCardId().equalsIgnoreCase(cards[0].getCardId());
    return false;
  }

}
