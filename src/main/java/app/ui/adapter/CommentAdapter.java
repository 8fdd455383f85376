/*
 * Shows Rating rows. Each row switches between a plain and a selected text view, plus a check
 * mark, depending on whether its id is in the selectedIds list. Comments arrive later through
 * setComments, and until then the adapter reports zero rows. selectedIds is read on every getView
 * but never changed here, so its owner must update it and then trigger a redraw. OtherRating rows
 * also show their free-text comment.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.maximaclient.app.rating.OtherRating;
import ru.calbeto.maximaclient.app.rating.Rating;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class CommentAdapter extends BaseAdapter {
  Context context;
  List<Rating> comments;
  /**
   * Held by reference from the caller, so changes made outside show on the next redraw.
   */
  private final List<Integer> selectedIds;

  public CommentAdapter(Context context, List<Integer> selectedIds)
  {
    this.context = context;
    this.selectedIds = selectedIds;
  }

  /**
   * Linear scan that returns null for an unknown id. setComments must have been called first,
   * because the loop reads comments without a null check.
   */
  public Rating findCommentById(int id)
  {
    for(Rating r : comments)
    {
      if(r.getId() == id)
        return r;
    }
    return null;
  }
  public void setComments(List<Rating> comments)
  {
    this.comments = comments;
    notifyDataSetChanged();
    // Both notifications are sent: one rebinds the visible rows, the other tells the list that the
    // old data is no longer valid.
    notifyDataSetInvalidated();
  }

  @Override
  public int getCount()
  {
    return comments == null ? 0 : comments.size();
  }

  @Override
  public Object getItem(int position)
  {
    return comments.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    final Rating rating = (Rating) getItem(i);
    if(view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.score_comment_item, viewGroup, false);
    }


    // Both text views get the same text below, so only visibility decides which one the user sees.
    if(selectedIds.contains(rating.getId())) {
      view.findViewById(R.id.idCommentMain).setVisibility(View.GONE);
      view.findViewById(R.id.idCommentMainSelected).setVisibility(View.VISIBLE);
      view.findViewById(R.id.check).setVisibility(View.VISIBLE);
    } else {
      view.findViewById(R.id.idCommentMain).setVisibility(View.VISIBLE);
      view.findViewById(R.id.idCommentMainSelected).setVisibility(View.GONE);
      view.findViewById(R.id.check).setVisibility(View.GONE);

    }
    // The detail view is hidden for other rating types so that a recycled row does not keep an
    // earlier comment.
    if(rating instanceof OtherRating) {
      view.findViewById(R.id.idCommentDetail).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.idCommentDetail)).setText(((OtherRating)rating).comment);
    } else view.findViewById(R.id.idCommentDetail).setVisibility(View.GONE);
    ((TextView) view.findViewById(R.id.idCommentMain)).setText(rating.getText());
    ((TextView) view.findViewById(R.id.idCommentMainSelected)).setText(rating.getText());

        return view;
  }
}
