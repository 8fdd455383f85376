/*
 * Shows the end-of-trip screen for the order held by the ActiveOrderScreen found on the screen
 * stack: the final price and bonus breakdown, a star rating bar, a list of reasons shown for
 * ratings below 5, and the main button. onCreateView binds every view field, fills the reasons
 * list and calls updateView to restore the screen from the order's stored state. If no
 * ActiveOrderScreen is found, it returns an empty View and binds nothing, so the other methods
 * rely on onCreateView having passed that check. Taps on the bar go through onRatingSelected into
 * the order, and reason taps toggle selections in the order service. The main button or back
 * stores the bar value, then either starts payment or submits the rating.
 */
package app.order.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import app.nav.stack.ScreenStack;
import app.activeorder.ActiveOrderScreen;
import app.util.ErrorReporter;
import app.common.ShareUtils;
import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.rating.OtherRating;
import ru.calbeto.maximaclient.app.rating.Rating;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class CompletedOrderFragment extends BaseFragment {
    /**
     * Tolerates null because some layouts may lack the header, title, payment or bonus views, and
     * findViewById then returns null.
     */
    void changeVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
    /**
     * All view fields are bound in onCreateView and stay null until then; layoutInflater is kept
     * so onReasonClicked can inflate the comment dialog later.
     */
    View mainNavigationView;
    View googlePayView;
    View defaultContentView;
    LayoutInflater layoutInflater;
    RatingBar ratingBar;

    TextView finalPriceText;
    View finalPriceWithBonusesContainer;
    TextView bonusesText;
    TextView priceWithoutBonusesText;
    TextView priceBonusesText;
    TextView priceWithoutBonusesCurrencyText;
    TextView priceBonusesCurrencyText;
    View headerImage;
    View orderTitleView;
    View orderTitlePadding;
    View maxScoreContent;
    View lessScoreContent;
    LinearLayout lessScoreReasonsContainer;
    TextView buttonText;

    public static CompletedOrderFragment newInstance() {
        return new CompletedOrderFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ActiveOrderScreen orderService;
    /**
     * The first non-null lookup is cached; a null result is not cached, so later calls search the
     * stack again. Callers other than onCreateView and onResume use the result without a null
     * check.
     */
    protected final ActiveOrderScreen getOrderService() {
        if (orderService == null) {
            orderService = (ActiveOrderScreen) ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
        }
        return orderService;
    }

    /**
     * Each reason row has two labels, text for the unselected state and textSelected for the
     * selected one, and exactly one is visible according to isRatingSelected. The Rating is stored
     * as the row's tag so reasonClickListener can recover it. A null list adds no rows. Rows are
     * appended to the freshly inflated container, once per onCreateView.
     */
    private void populateLessScoreReasons(LayoutInflater inflater, ViewGroup container) {
        Vector<Rating> ratings = getOrderService().loadRatingOptions(0);
        if (ratings != null) {
            for (Rating rating : ratings) {
                Resources resources = getResources();
                View item = inflater.inflate(R.layout.list_item__less_score_reason, lessScoreReasonsContainer, false);
                TextView text = (TextView) item.findViewById(R.id.text);
                text.setText(rating.describe(resources));

                if (getOrderService().isRatingSelected(rating.getId())) {
                    text.setVisibility(View.GONE);
                } else {
                    text.setVisibility(View.VISIBLE);
                }

                TextView textSelected = (TextView) item.findViewById(R.id.textSelected);
                // An OtherRating's selected label shows the "other" caption followed by its stored
                // comment in brackets, so a comment typed earlier reappears when the screen is
                // rebuilt.
                textSelected.setText(rating instanceof OtherRating ? String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), ((OtherRating) rating).comment) : rating.describe(resources));

                if (getOrderService().isRatingSelected(rating.getId())) {
                    textSelected.setVisibility(View.VISIBLE);
                } else {
                    textSelected.setVisibility(View.GONE);
                }
                item.setTag(rating);
                item.setOnClickListener(reasonClickListener);

                lessScoreReasonsContainer.addView(item);
            }
        }
    }

    /**
     * The bar value is stored before anything else, so payment or submission sees the current
     * stars. Card and isGpay orders start payment with isGpay telling the two apart. For other
     * orders, enabled bonuses route to loadReferences on the screen stack instead of submitting.
     * Any exception shows an error message and leaves the screen open.
     */
    private void onReadyClicked() {
        try {
            getOrderService().setOrderRating(ratingBar.getRating());
            OrderInfo order = getOrderService().getOrder();
            if (order.isCardPayment() || order.isGpay) {
                getOrderService().startPayment(order.isGpay);
            } else {
                if (AppSettings.isBonusesEnabled()) {
                    ScreenStack.getInstance().loadReferences();
                } else {
                    getOrderService().submitRating();
                }
            }
        } catch (Exception ex) {
            ErrorReporter.showErrorMessage(getActivity(), getString(R.string.error_trip_rating_on_click_ready), ex);
        }
    }

    /**
     * Relies on each row's tag being the Rating set in populateLessScoreReasons; a row with any
     * other tag would fail the cast.
     */
    View.OnClickListener reasonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            CompletedOrderFragment.this.onReasonClicked(v, (Rating) v.getTag());
        }
    };

    /**
     * Ordinary reasons toggle in the order service. The visibility lines use the state from before
     * the toggle: a selected reason is removed, then its plain label is shown and the selected
     * label hidden.
     */
    private void onReasonClicked(final View view, final Rating rating) {
        // the "other" reason is typed in by the user in a dialog
        if (rating instanceof OtherRating) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflated without a parent because the dialog builder supplies the container; the
            // field is prefilled with the comment already stored on the OtherRating.
            View dialogView = layoutInflater.inflate(R.layout.dialog__custom_input, null, false);
            TextView otherReasonhint = (TextView) dialogView.findViewById(R.id.prompt);
            otherReasonhint.setText(R.string.complited_order__score_comment_other__prompt_imput);
            final TextView reasonField = (TextView) dialogView.findViewById(R.id.reason);
            reasonField.setText(((OtherRating) rating).comment);

            builder.setView(dialogView);
            builder.setCancelable(true);

            // The dialog's only button is the negative one labelled ready. Cancelling by back or
            // an outside tap saves nothing and leaves the row as it was.
            builder.setNegativeButton(R.string.common_text_ready_uppercase, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    CompletedOrderFragment.this.saveCustomReason(view, rating, reasonField.getText().toString());
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        boolean selected = getOrderService().isRatingSelected(rating.getId());
        if (!selected) {
            getOrderService().addRating(rating.getId());
        } else {
            getOrderService().removeRating(rating.getId());
        }

        view.findViewById(R.id.text).setVisibility(selected ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.textSelected).setVisibility(selected ? View.GONE : View.VISIBLE);
    }

    /**
     * The comment is written into the OtherRating object itself, which is what prefills the dialog
     * next time. Empty text deselects the reason and clears its label. Non-empty text selects it
     * and shows the caption with the text, for example caption (late car).
     */
    private void saveCustomReason(View view, Rating rating, String text) {
        ((OtherRating) rating).comment = text;
        if (StringUtils.isEmpty(text)) {
            view.findViewById(R.id.text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textSelected).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textSelected)).setText("");
            getOrderService().removeRating(rating.getId());
            return;
        }

        view.findViewById(R.id.text).setVisibility(View.GONE);
        view.findViewById(R.id.textSelected).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.textSelected)).setText(String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), text));
        getOrderService().addRating(rating.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before the service check, but only returned when the check passes.
        View view = inflater.inflate(R.layout.fragment__active_order__complited_new_ex, container, false);

        // A blank View is shown when no ActiveOrderScreen exists; fields stay null and no
        // listeners are set.
        if (getOrderService() == null) {
            return new View(inflater.getContext());
        }

        setupNavigation(view);
        mainNavigationView = view.findViewById(R.id.cmdMainNavigation);

        layoutInflater = inflater;
        headerImage = view.findViewById(R.id.imgHeader);
        orderTitleView = view.findViewById(R.id.compliteOrderTitle);
        orderTitlePadding = view.findViewById(R.id.compliteOrderTitlePadding);

        view.findViewById(R.id.final_price);
        finalPriceText = (TextView) view.findViewById(R.id.final_price_value);
        TextView finalPriceCurrencyText = (TextView) view.findViewById(R.id.final_price_value_currensy);
        finalPriceCurrencyText.setText(AppSettings.getCurrency(getContext()));

        lessScoreContent = view.findViewById(R.id.less_score_content);
        maxScoreContent = view.findViewById(R.id.max_score_content);
        lessScoreReasonsContainer = ((LinearLayout) view.findViewById(R.id.less_score_reasons));

        priceWithoutBonusesText = (TextView) view.findViewById(R.id.final_price_value__without_bonuses);
        priceBonusesText = (TextView) view.findViewById(R.id.final_price_value__bonuses);
        priceWithoutBonusesCurrencyText = (TextView) view.findViewById(R.id.final_price_value__without_bonuses_currensy);
        priceBonusesCurrencyText = (TextView) view.findViewById(R.id.final_price_value__bonuses_currensy);
        finalPriceWithBonusesContainer = view.findViewById(R.id.final_price_value_with_bonuses_container);
        bonusesText = (TextView) view.findViewById(R.id.bonusesForOrder);

        ratingBar = ((RatingBar) view.findViewById(R.id.ratingTotal));
        // Only user changes reach onRatingSelected, so setRating calls in updateView do not
        // rearrange the panels. The float is truncated, so 3.5 becomes 3.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    try {
                        CompletedOrderFragment.this.onRatingSelected((int) rating);
                    } catch (Exception ex) {
                        ErrorReporter.showError(getActivity(), ex);
                    }
                }
            }
        });

        // INVISIBLE keeps the bar's space in the layout. Its value is still read by onReadyClicked
        // and onBack when it is hidden.
        if (!(AppSettings.styledCompletionScreen || AppSettings.useTripRating)) {
            ratingBar.setVisibility(View.INVISIBLE);
        }

        googlePayView = view.findViewById(R.id.buttonGooglePay);
        // The GPay button exists only in some layouts; when present it does the same as the main
        // button.
        if (view.findViewById(R.id.btnMainGPay) != null) {
            view.findViewById(R.id.btnMainGPay).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onReadyClicked();
                }
            });
        }

        defaultContentView = view.findViewById(R.id.buttonDefaultContent);
        buttonText = (TextView) view.findViewById(R.id.btnMain);
        buttonText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onReadyClicked();
            }
        });

        // Share buttons are optional in the layout; a failed share is reported without
        // interrupting the user.
        if (view.findViewById(R.id.tweet) != null) {
            view.findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ShareUtils.shareToTwitter(getActivity(), getString(R.string.social_message__on_order_complited));
                } catch (Exception ex) { ErrorReporter.report(ex); }
            }
        });
        }

        if (view.findViewById(R.id.fb) != null) {
            view.findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ShareUtils.shareToFacebook(getActivity(), getString(R.string.social_message__on_order_complited));
                } catch (Exception ex) { ErrorReporter.report(ex); }
            }
        });
        }

        if (view.findViewById(R.id.vk) != null) {
            view.findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ShareUtils.shareToVk(getActivity(), getString(R.string.social_message__on_order_complited));
                } catch (Exception ex) { ErrorReporter.report(ex); }
            }
        });
        }

        // Reasons are added before updateView so the restored state matches the rows. If
        // updateView throws, the error is logged and the screen stack reloads the screen.
        populateLessScoreReasons(inflater, container);
        try {
            updateView();
        } catch (Exception ex) {
            Logger.log(ex);
            ScreenStack.getInstance().reloadScreen(null);
        }

        return view;
    }
    /**
     * Restores price, button, bonus and rating state from the order. Non-card, non-GPay orders
     * keep the navigation and only restyle or relabel the button. Card orders hide the main
     * navigation and show either the GPay view or the default content labelled pay by card.
     */
    protected void updateView() {
        Order order = getOrderService().getOrder();
        finalPriceText.setText(StringUtils.formatDecimal(order.getCost(), '.', 2) + "");
        if (!(order.isCardPayment() || order.isGpay)) {
            if (AppSettings.styledCompletionScreen) {
                buttonText.setBackgroundColor(getResources().getColor(R.color.main_background_color));
                buttonText.setTextColor(getResources().getColor(R.color.main_foreground_color));
            } else if (AppSettings.isBonusesEnabled()) {
                buttonText.setText(R.string.complited_order__ready__get_bonuses);
            }
        } else {
            mainNavigationView.setVisibility(View.INVISIBLE);
            if (order.isGpay) {
                changeVisibility(googlePayView, View.VISIBLE);
                changeVisibility(defaultContentView, View.GONE);
            } else {
                changeVisibility(googlePayView, View.GONE);
                changeVisibility(defaultContentView, View.VISIBLE);
                buttonText.setText(R.string.complited_order__pay_by_card);
            }
        }
        // The bonus line appears only for a positive bonusesForOrder; zero or negative hides it.
        if (order.bonusesForOrder > 0) {
            changeVisibility(bonusesText, View.VISIBLE);
            bonusesText.setText(String.format(getString(R.string.bonuses_for_order), new Object[]{Integer.valueOf(order.bonusesForOrder)}));
        } else {
            changeVisibility(bonusesText, View.GONE);
        }
        // The breakdown needs both the order's bonus discount and the app-wide bonus setting;
        // otherwise only the final price is shown.
        if (order.isBonusDiscountEnabled() && AppSettings.isBonusesEnabled()) {
            setViewVisibility(finalPriceWithBonusesContainer, View.VISIBLE);
            priceWithoutBonusesText.setText(StringUtils.formatDecimal(order.getDiscountByBonusesFullCost(), '.', 2));
            priceBonusesText.setText(StringUtils.formatDecimal(order.getBonusesDiscount(), '.', 2));
            priceWithoutBonusesCurrencyText.setText(AppSettings.getCurrency(getContext()));
            priceBonusesCurrencyText.setText(AppSettings.getCurrency(getContext()));
        } else {
            setViewVisibility(finalPriceWithBonusesContainer, View.GONE);
        }
        // A stored rating of 1–4 restores the bar, shows the reasons panel and returns early.
        // Ratings 0 and 5 fall through: a 5 keeps the bar, a 0 sets it to 0, and both panels are
        // hidden.
        if (order.getRating() > 0) {
            ratingBar.setRating(order.getRating());
            ratingBar.setProgress(order.getRating());
            if (order.getRating() != 5) {
                setViewVisibility(maxScoreContent, View.GONE);
                setViewVisibility(lessScoreContent, View.VISIBLE);
                return;
            }
        } else
            ratingBar.setRating(0.0f);
        setViewVisibility(maxScoreContent, View.GONE);
        setViewVisibility(lessScoreContent, View.GONE);
    }
    /**
     * Ratings 1 to 4 hide the header image and title and show the reasons panel. A rating of 5
     * hides the header first, but falls through to the block below, which hides both panels and
     * shows the header again. So 5 and 0 end in the same layout.
     */
    private void onRatingSelected(int rating) {

        getOrderService().getOrder().getRating();
        getOrderService().getOrder().setRating(rating);
        if (rating != 0) {
            changeVisibility(headerImage, View.GONE);
            changeVisibility(orderTitlePadding, View.GONE);
            changeVisibility(orderTitleView, View.GONE);
            if (rating != 5) {
                setViewVisibility(lessScoreContent, View.VISIBLE);
                setViewVisibility(maxScoreContent, View.GONE);
                return;
            }
        }
        setViewVisibility(maxScoreContent, View.GONE);
        setViewVisibility(lessScoreContent, View.GONE);
        changeVisibility(headerImage, View.VISIBLE);
        changeVisibility(orderTitlePadding, View.VISIBLE);
        changeVisibility(orderTitleView, View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume when the service exists, not only the first time.
        ActiveOrderScreen os = getOrderService();
        if(os != null) os.skipRating();
    }

    @Override
    public String getTitle() {
        // Returns a fixed title string, not taken from resources.
        return "Текущий заказ: завершён";
    }

    /**
     * Stores the bar value like onReadyClicked, but card and GPay orders return without starting
     * payment. Other orders submit the rating, whatever the bonus setting.
     */
    @Override
    protected void onBack() {
        try {
            getOrderService().setOrderRating(ratingBar.getRating());
            if (getOrderService().getOrder().isCardPayment() || getOrderService().getOrder().isGpay) {
                return;
            }
            getOrderService().submitRating();
        } catch (Exception ex) {
            ErrorReporter.showErrorMessage(getActivity(), getString(R.string.error_trip_rating_on_click_ready), ex);
        }
    }
}
