/*
 * Builds one row per cancel reason from the ActiveOrderScreen presenter's getOrderItems. Each
 * row's list index is stored as its tag, so a shared click listener can find the reason again. A
 * plain reason goes straight to cancelOrder. A CustomCancelReason first opens a dialog, and the
 * typed text is written into the reason before cancelling. Back returns to the previous screen on
 * ScreenStack.
 */
package app.order.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import app.util.ErrorReporter;
import common.log.Logger;
import app.nav.stack.ScreenStack;
import app.activeorder.ActiveOrderScreen;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.CustomCancelReason;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Lists the active order's cancel reasons. Choosing one passes it to the presenter's cancelOrder.
 */
public class CancelReasonFragment extends BaseFragment {
    private ActiveOrderScreen presenter;
    /**
     * Held as a field so the click listener reads the same list the rows were built from.
     */
    Vector<CancelReason> reasons;
    /**
     * Kept from onCreateView because the custom-reason dialog inflates its layout later.
     */
    LayoutInflater inflater;

    public static CancelReasonFragment newInstance() {
        return new CancelReasonFragment();
    }

    private void onReasonSelected(final CancelReason reason) {
        if (reason instanceof CustomCancelReason) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = inflater.inflate(R.layout.dialog__custom_input, null, false);
            final TextView reasonTextView = (TextView)dialogView.findViewById(R.id.reason);
            builder.setView(dialogView);
            builder.setCancelable(true);
            // The text is copied into the reason object itself, so that same CustomCancelReason
            // carries the user's wording into cancelOrder.
            builder.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reason.setText(reasonTextView.getText().toString());
                    getPresenter().cancelOrder(reason);
                    dialog.dismiss();
                }
            });
            // Cancelling the dialog leaves the order untouched.
            builder.setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Focus and a forced soft keyboard let the user type at once without tapping the
            // field.
            reasonTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            getPresenter().cancelOrder(reason);
        }
    }

    protected final ActiveOrderScreen getPresenter() {
        if (presenter == null) {
            presenter = (ActiveOrderScreen)ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
        }
        return presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater_, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater_;
        View view = inflater.inflate(R.layout.fragment__active_order__cancel, container, false);

        setupNavigation(view);

        reasons = getPresenter().getOrderItems();
        LinearLayout listOfItems = (LinearLayout)view.findViewById(R.id.listOfReasons);
        View.OnClickListener listClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag is the Integer boxed in the loop below. Unboxing and the lookup sit
                    // inside the try, so a bad tag or index is only logged.
                    int tag = (int)v.getTag();
                    onReasonSelected(reasons.elementAt(tag));
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        };

        // Row i gets tag i, e.g. the third row carries 2 and resolves to reasons.elementAt(2).
        for (int i = 0; i < reasons.size(); i++) {
            CancelReason reason = reasons.elementAt(i);
            View rowView = inflater_.inflate(R.layout.list_item__cancel_order_reason, listOfItems, false);
            ((TextView)rowView.findViewById(R.id.text)).setText(reason.getText());
            rowView.setTag(i);
            rowView.setOnClickListener(listClickListener);
            listOfItems.addView(rowView);
        }

        return view;
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: Выбор причины отмены заказа";
    }

    @Override
    protected void onBack() {
        // Errors while going back are reported through ErrorReporter rather than thrown.
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
}
