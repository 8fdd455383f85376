/*
 * Free-form rating choice: id, score and order are 0, its label is the editable comment rather
 * than the text, and describe returns a fixed resource string.
 */
package ru.calbeto.maximaclient.app.rating;

import android.content.res.Resources;

import ru.calbeto.maximaclient.org11400.disp2.R;

public class OtherRating extends Rating
{
    public String comment;
    
    public OtherRating(final String text) {
        super(0, 0, 0, text);
        this.comment = "";
    }
    
    @Override
    public String getLabel() {
        return this.comment;
    }
    
    @Override
    public String describe(final Resources resources) {
        return resources.getString(R.string.complited_order__score_comment_other);
    }
}
