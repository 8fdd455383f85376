/*
 * Callbacks a rating screen uses to get the rated order, report the overall score with the chosen
 * ratings, show an alert tied to a social network, and close itself.
 */
package ru.calbeto.maximaclient.app.rating;

import java.util.List;

import ru.calbeto.maximaclient.app.SocialNetwork;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.Order;

public interface RatingCallback
{
    Order getOrder();
    
    void onRatingSubmitted(OrderKey orderKey, float score, List<Rating> ratings);
    
    void showAlert(SocialNetwork network, String text);
    
    void dismiss();
}
