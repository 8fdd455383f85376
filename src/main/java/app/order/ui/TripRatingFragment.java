/*
 * Lets the user rate a trip with stars and pick reasons from a list, then passes the result to the
 * screen at the top of the stack. The top screen and its order are captured in onCreateView when
 * it is a RatingCallback; submitting checks the top again, clears the order's allow-score flag and
 * sends the order key, star value and the chosen Rating objects. selectedOptions holds the ids of
 * chosen reasons and is also passed to CommentAdapter. Each user change of stars reloads the
 * reasons for that star count and appends an "other" entry with id 0, whose text is typed in an
 * InputDialogFragment.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.util.ErrorReporter;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.SocialNetwork;
import app.activeorder.BaseScreen;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.rating.OtherRating;
import ru.calbeto.maximaclient.app.rating.Rating;
import ru.calbeto.maximaclient.app.rating.RatingCallback;
import app.ui.adapter.CommentAdapter;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class TripRatingFragment extends BaseFragment {
    /**
     * Ids of the chosen reasons, with 0 for the other entry. Because entries are Integer objects,
     * remove(id) with an Integer removes by value, while remove(i) with an int in loadOptions
     * removes by index.
     */
    List<Integer> selectedOptions = new ArrayList<>();

    RatingBar ratingBar;
    TextView commentView;
    View socialPanel, commentPanel;
    CommentAdapter commentAdapter;
    /**
     * Set only when the top screen is a RatingCallback at view creation; shareTo uses this
     * captured screen rather than the current top.
     */
    RatingCallback tripScreen;
    Order tripInfo;
    /**
     * Created on the first star change and reused by every later loadOptions, so text typed for it
     * survives reloading the list.
     */
    OtherRating otherComment;

    public static TripRatingFragment newInstance() {
        return new TripRatingFragment();
    }

    private String getAdMessage() {
        return getString(R.string.score_ad_message);
    }

    private List<Rating> getSelectedOptions() {
        List<Rating> result = new ArrayList<>();
        // Maps each selected id to the adapter's Rating, in the order the ids were selected.
        for (Integer id : selectedOptions) {
            result.add(commentAdapter.findCommentById(id));
        }
        return result;
    }

    private void clearComment() {
        try {
            commentView.setText("");
            // Only the comment view and its panel change; selectedOptions is left as it is.
            commentPanel.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void onCommentItemClick(int position) {
        try {
            toggleOption((Rating) commentAdapter.getItem(position));
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void submitLater() {
        try {
            BaseScreen topScreen = ScreenStack.getInstance().getTop();
            // Asks a RatingCallback top to dismiss without a rating, otherwise just reloads that
            // screen; unlike submitRating, the order's allow-score flag is left untouched.
            if (topScreen instanceof RatingCallback) {
                ((RatingCallback) topScreen).dismiss();
            } else {
                ScreenStack.getInstance().reloadScreen(topScreen);
            }
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_later), e);
        }
    }

    private void submitRating() {
        try {
            // The flag is cleared before the top screen is checked, so it stays false even when
            // the rating cannot be delivered and the error message is shown instead.
            tripInfo.setAllowScore(false);
            BaseScreen topScreen = ScreenStack.getInstance().getTop();
            if (topScreen instanceof RatingCallback) {
                ((RatingCallback) topScreen).onRatingSubmitted(tripInfo.getKey(), ratingBar.getRating(), getSelectedOptions());
            } else {
                ScreenStack.getInstance().reloadScreen(topScreen);
                ScreenStack.getInstance().showErrorMessage(R.string.error_trip_rating__cannot_set_rating);
            }
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_ready), e);
        }
    }

    private void shareTo(SocialNetwork type, String description) {
        try {
            tripScreen.showAlert(type, description);
        } catch (Exception ee) {
            ErrorReporter.report(getActivity(), ee);
        }
    }

    private void toggleOption(Rating rating) {
        Integer id = rating.getId();
        // Tapping the other entry while it is unselected opens the input dialog prefilled with its
        // comment. When it is already selected, the else branch unselects it like any other entry,
        // and its comment text stays on the object.
        if (rating.getId() == 0 && !selectedOptions.contains(id)) {
            /* show dialog to edit comment  */
            InputDialogFragment dialog =
                    new InputDialogFragment(getString(R.string.score_comment_other_input_prompt),
                            "",
                            ((OtherRating) rating).comment,
                            new InputDialogFragment.InputListener() {
                                @Override
                                public void onInputSubmitted(String value) {
                                    try {
                                        Integer id = 0;
                                        // The edited entry is read as the adapter's last item,
                                        // which relies on loadOptions appending otherComment at
                                        // the end.
                                        OtherRating rating =
                                                (OtherRating) commentAdapter.getItem(commentAdapter.getCount() - 1);
                                        rating.comment = value;

                                        // A non-empty value selects the other entry; an empty one
                                        // unselects it, so clearing the text in the dialog also
                                        // clears the choice.
                                        if (!StringUtils.isEmpty(value)) {
                                            selectedOptions.add(id);
                                        } else if (selectedOptions.contains(id)) {
                                            selectedOptions.remove(id);
                                        }
                                        // Invalidating the adapter redraws the rows so the
                                        // checkboxes reflect selectedOptions.
                                        commentAdapter.notifyDataSetInvalidated();
                                    } catch (Exception e) {
                                        ErrorReporter.report(getActivity(), e);
                                    }
                                }
                            });
            dialog.show(getFragmentManager(), null);
        } else {
            /* update checkboxes according to current selection */
            if (selectedOptions.contains(id)) {
                selectedOptions.remove(id);
            } else {
                selectedOptions.add(id);
            }
            commentAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * cnt is the star value truncated to int, e.g. 3.5 stars loads the options for 3.
     */
    private void loadOptions(int cnt) {
        Vector<Rating> options =
                MaximaClientServiceProxy.getInstance().getRatingOptions(cnt);
        if (otherComment == null) {
            otherComment = new OtherRating(getString(R.string.score_comment_other));
        }
        options.add(otherComment);
        // At five stars every selected id except 0 is dropped, walking backwards so index removal
        // doesn't shift unvisited entries; e.g. [4, 0, 7] gives i=2 removes 7, i=1 keeps 0, i=0
        // removes 4, leaving [0]. The social panel is shown only at five stars. Below five,
        // earlier selections are kept even though the list changes.
        if (cnt == 5) {
            // remove non-other selected options
            for (int i = selectedOptions.size() - 1; i >= 0; --i) {
                if (selectedOptions.get(i) != 0)
                    selectedOptions.remove(i);
            }
            if (socialPanel != null) socialPanel.setVisibility(View.VISIBLE);
        } else {
            if (socialPanel != null) socialPanel.setVisibility(View.GONE);
        }

        commentAdapter.setComments(options);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_reiting_ex2, container, false);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingTotal);
        commentView = (TextView) view.findViewById(R.id.tvComment);
        socialPanel = view.findViewById(R.id.social);
        commentPanel = view.findViewById(R.id.fComment);

        view.findViewById(R.id.btn_clear).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearComment();
                    }
                });

        ratingBar.setOnRatingBarChangeListener(
                new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Only user changes reload the options; changes made in code leave the
                        // list as it is.
                        if (fromUser) {
                            try {
                                loadOptions((int) rating);
                            } catch (Exception e) {
                                ErrorReporter.report(getActivity(), e);
                            }
                        }
                    }
                });

        ListView list = (ListView) view.findViewById(R.id.comments);

        commentAdapter = new CommentAdapter(getActivity(), selectedOptions);
        list.setAdapter(commentAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onCommentItemClick(position);
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitRating();
                    }
                });

        view.findViewById(R.id.later).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitLater();
                    }
                });

        view.findViewById(R.id.btnTwitter).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTo(SocialNetwork.Twitter, getAdMessage());
                    }
                });

        view.findViewById(R.id.btnFacebook).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTo(SocialNetwork.FB, getAdMessage());
                    }
                });

        view.findViewById(R.id.btnVkontakte).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTo(SocialNetwork.VK, getAdMessage());
                    }
                });

        view.findViewById(R.id.btnOther).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTo(SocialNetwork.Unknown, getAdMessage());
                    }
                });

        // The top screen is captured once here, while submitRating and submitLater look at the top
        // again when clicked.
        BaseScreen topScreen = ScreenStack.getInstance().getTop();
        if (topScreen instanceof RatingCallback) {
            tripScreen = (RatingCallback) topScreen;
            tripInfo = ((RatingCallback) topScreen).getOrder();
        }
        return view;
    }
}
