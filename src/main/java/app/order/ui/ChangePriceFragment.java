/*
 * Shows three swipeable price strips: the fixed price in the middle, with a lower one and a higher
 * one beside it. Each is a SwipeSelector over the same getPriceOptions list, started at
 * getBasePrice, one above it and one below it. A cover view takes every touch and hands it to all
 * three selectors in turn, so they scroll together. The move buttons call onPriceMoved with -1 or
 * 1.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import app.ui.swipe.SwipeSelector;
import app.util.DoubleUtils;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Экран, отображающий информацию о цене активного заказа и предоставляющий возможность её изменить
 */
public class ChangePriceFragment extends BaseFragment {
    TextView messageView;
    SwipeSelector lessPrice;
    SwipeSelector fixedPrice;
    SwipeSelector morePrice;

    public static ChangePriceFragment newInstance() {
        return new ChangePriceFragment();
    }

    private void onPriceMoved(int direction) {
    }

    Vector<String> getPriceOptions() {
        Vector<String> result = new Vector<>();
        result.add("0");
        result.add("22");
        result.add("333");
        result.add("4444");
        result.add("55555");
        result.add("6444");
        result.add("733");
        result.add("82");
        result.add("9");
        return result;
    }

    int getBasePrice() {
        return 5;
    }

    String getCurrentPrice() {
        return "";
    }

    /**
     * The message shows getCurrentPrice; the lists below pair each price with its neighbours.
     */
    protected void setupPrices() {
        String currentPrice = getCurrentPrice();
        messageView.setText(currentPrice);

        Vector<String> prices = new Vector<>();
        Vector<String> priceLess = new Vector<>();
        Vector<String> priceMore = new Vector<>();

        // priceLess и priceMore — те же цены со сдвигом на одну позицию
        Vector<String> options = getPriceOptions();
        // A leading empty entry in priceLess and a trailing one in priceMore shift both lists by
        // one. For options a, b, c this gives prices a, b, c; priceLess empty, a, b; and priceMore
        // b, c, empty. So index i in all three lists holds a price together with its lower and
        // higher neighbours.
        priceLess.add("");
        for (String t : options) {
            if (prices.size() > 0) {
                priceMore.add(t);
            }
            if (prices.size() < options.size() - 1) {
                priceLess.add(t);
            }
            prices.add(t);
        }
        priceMore.add("");

        getBasePrice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__active_order__change_price, container, false);

        messageView = (TextView)view.findViewById(R.id.message_text);

        // All three selectors get the same options but starting arguments one apart, so the side
        // strips show the neighbours of the fixed price.
        fixedPrice = new SwipeSelector(
                view.findViewById(R.id.priceFixedValueContainer),
                (TextView)view.findViewById(R.id.priceFixedValue1),
                (TextView)view.findViewById(R.id.priceFixedValue2),
                (TextView)view.findViewById(R.id.priceFixedValue3),
                getPriceOptions(),
                getBasePrice()
        );

        morePrice = new SwipeSelector(
                view.findViewById(R.id.morePriceValueContainer),
                (TextView)view.findViewById(R.id.morePriceValue1),
                (TextView)view.findViewById(R.id.morePriceValue2),
                (TextView)view.findViewById(R.id.morePriceValue3),
                getPriceOptions(),
                getBasePrice() + 1
        );

        lessPrice = new SwipeSelector(
                view.findViewById(R.id.lessPriceValueContainer),
                (TextView)view.findViewById(R.id.lessPriceValue1),
                (TextView)view.findViewById(R.id.lessPriceValue2),
                (TextView)view.findViewById(R.id.lessPriceValue3),
                getPriceOptions(),
                getBasePrice() - 1
        );

        View coverView = view.findViewById(R.id.customPriceCover);
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Widths are read on touch, after layout, because they are zero before it. While
                // lessPrice.scale is still about 1.0, both side selectors get the side-to-middle
                // width ratio, e.g. 200 px over 400 px gives 0.5.
                if (DoubleUtils.isAlmostEqual(lessPrice.scale, 1.0)) {
                    float scale = (float)lessPrice.container.getWidth() / fixedPrice.container.getWidth();
                    morePrice.scale = scale;
                    lessPrice.scale = scale;
                }

                // Every event goes to all three selectors, and returning true keeps the cover as
                // the receiver of the whole gesture.
                lessPrice.onTouch(v, event);
                fixedPrice.onTouch(v, event);
                morePrice.onTouch(v, event);
                return true;
            }
        });

        view.findViewById(R.id.move_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPriceMoved(-1);
            }
        });
        view.findViewById(R.id.move_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPriceMoved(1);
            }
        });

        setupNavigation(view);
        setupPrices();

        return view;
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: изменение стоимости";
    }

    @Override
    protected void onBack() {

    }
}
