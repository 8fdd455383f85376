/*
 * Builds the settings screen from shared preferences and the user session, wiring each row to an
 * action and redrawing its values through refresh(). Toggles and the map-mode dialog write
 * preferences and then call refresh(), which re-reads everything, so the stored values are the
 * single source of state. Profile edits and permissions are delegated to the SettingsScreen found
 * on the screen stack and do nothing if none is there. Logging off clears and saves the session,
 * sends an event with code 26 to the service proxy and removes the settings screen. An incoming
 * event with that same code triggers refresh().
 */
package app.order.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import core.client.app.config.CacheManager;
import app.event.AppEvent;
import app.event.EventBus;
import app.util.AppInfo;
import app.payment.PaymentSdk;
import app.nav.stack.ScreenStack;
import app.activeorder.SettingsPage;
import app.activeorder.SettingsScreen;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class SettingsFragment extends BaseFragment {

    TextView modeValue;
    View fioRow, emailRow, logoffRow, bankCardsRow;
    TextView fioValue, emailValue, logoffValue;
    ImageView bankCardsIcon;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching; the container adds the returned view itself.
        var view = layoutInflater.inflate(R.layout.fragment_params, viewGroup, false);
        setupNavigation(view);

        modeValue = view.findViewById(R.id.ymap_mode_value);
        bankCardsRow = view.findViewById(R.id.autoUseBankCards);
        bankCardsIcon = view.findViewById(R.id.iconAutoUseBankCards);

        setClickListener(view, R.id.autoUseBankCards, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBankCards();
            }
        });

        fioRow = view.findViewById(R.id.fio);
        emailRow = view.findViewById(R.id.email);
        logoffRow = view.findViewById(R.id.logoff);

        fioValue = view.findViewById(R.id.option__fio_value);
        emailValue = view.findViewById(R.id.option__email_value);
        logoffValue = view.findViewById(R.id.option__logoff_value);

        setClickListener(view, R.id.fio, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFio();
            }
        });

        setClickListener(view, R.id.email, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEmail();
            }
        });

        setClickListener(view, R.id.logoff, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogoff();
            }
        });

        // Decided once at creation: the bank-cards row is shown only when the payment SDK is
        // available and a user is logged in, and refresh() never changes this.
        if (!PaymentSdk.isAvailable() ||!UserSession.getInstance().isLoggedIn())
            setViewVisibility(bankCardsRow, View.GONE);
        else
            setViewVisibility(bankCardsRow, View.VISIBLE);

        view.findViewById(R.id.ymap_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        var permissionsView = view.findViewById(R.id.permissions_info);

        // The permissions row and version label are optional in the layout, so both are
        // null-checked; other rows go through helpers or are required.
        if (permissionsView != null)
            permissionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPermissions();
                }
            });

        var verInfo = (TextView)view.findViewById(R.id.verInfo);
        if (verInfo != null) {
            verInfo.setText(AppInfo.getVersionName());
        }

        // Must run after every view field is assigned, since refresh() reads them; modeValue is
        // used without a null check, so the layout must contain it.
        refresh();

        return view;
    }

    private void toggleBankCards() {
        try {
            // Reads the current flag (default false), flips it and writes it with commit, so
            // refresh() reads back the new value and swaps the switch icon.
            var before = preferences.getBoolean(AppSettings.KEY_AUTO_USE_BANK_CARDS, false);
            before = !before;
            preferences.edit().putBoolean(AppSettings.KEY_AUTO_USE_BANK_CARDS, before).commit();
            refresh();
        } catch (Exception e) {
            // Any failure is reported rather than thrown, leaving the screen as it was.
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void showModeDialog() {
        try {
            var builder = new AlertDialog.Builder(getActivity());
            // The dialog preselects the stored mode, defaulting to index 0, from the same array
            // that refresh() uses for the label.
            builder.setSingleChoiceItems(R.array.ymap_mode_name_ex, preferences.getInt(AppSettings.KEY_YMAP_MODE, 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    try {
                        dialog.dismiss();
                        // The previous value is read before the write so a change can be detected:
                        // stored 0 and picking 2 writes 2, refreshes and posts event 81; picking 0
                        // again only refreshes.
                        var bef = preferences.getInt(AppSettings.KEY_YMAP_MODE, 0);
                        preferences.edit().putInt(AppSettings.KEY_YMAP_MODE, option).commit();
                        refresh();
                        if (bef != option)
                            EventBus.post(new AppEvent(81));
                    } catch (Exception e) {
                        ErrorReporter.report(getActivity(), e);
                    }
                }
            });
            builder.setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            var dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void onCloseClicked() {
        onBack();
    }

    private void editEmail() {
        var settings = (SettingsScreen) ScreenStack.getInstance().findScreen(SettingsScreen.class);
        if (settings != null) {
            settings.setPage(SettingsPage.EditEmail);
        }
    }

    private void editFio() {
        var settings = (SettingsScreen) ScreenStack.getInstance().findScreen(SettingsScreen.class);
        if (settings != null) {
            settings.setPage(SettingsPage.EditFIO);
        }
    }

    private void confirmLogoff() {
        try {
            var builder = new AlertDialog.Builder(getActivity());
            // Inflated with a null root because the dialog supplies the container once setView is
            // called.
            var view = getActivity().getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
            ((TextView)view.findViewById(R.id.message)).setText(R.string.profile__logoff__text);
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.question);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Order of logoff: clear the session, turn off bank cards in the cache,
                        // persist the cleared session, notify the service with code 26, then
                        // remove the settings screen and show what lies beneath.
                        UserSession.getInstance().clear();
                        CacheManager.getInstance().setBankCardsEnabled(false);
                        UserSession.getInstance().save(getActivity(), preferences);
                        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(26));
                        ScreenStack.getInstance().removeAndShow(ScreenStack.getInstance().findScreen(SettingsScreen.class));
                    } catch (Exception ex) {
                        // A failure partway through is only logged; the steps already done are not
                        // undone.
                        Logger.error(ex);
                    }
                    // Outside the try, so the dialog closes even when logoff throws.
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            var dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void showPermissions() {
        var settings = (SettingsScreen) ScreenStack.getInstance().findScreen(SettingsScreen.class);
        if (settings != null) {
            settings.openPermissions();
        }
    }

    void refresh() {
        // Reads the flag preference, then sets the bank-cards icon from the stored boolean.
        preferences.getBoolean(AppSettings.KEY_FLAG, false);

        var autoUseBankCards = preferences.getBoolean(AppSettings.KEY_AUTO_USE_BANK_CARDS, false);
        if (bankCardsIcon != null) {
            bankCardsIcon.setImageResource(autoUseBankCards? R.drawable.swither_on : R.drawable.swither_off);
        }

        // Name, email and login rows appear only for a logged-in user; when logged out their texts
        // are not updated.
        if (!UserSession.getInstance().isLoggedIn()) {
            setViewVisibility(fioRow, View.GONE);
            setViewVisibility(emailRow, View.GONE);
            setViewVisibility(logoffRow, View.GONE);
        } else {
            setViewVisibility(fioRow, View.VISIBLE);
            setViewVisibility(emailRow, View.VISIBLE);
            setViewVisibility(logoffRow, View.VISIBLE);

            if (fioValue != null) {
                var fio = "";
                var fname = UserSession.getInstance().getName();
                var lname = UserSession.getInstance().getSurname();

                // Example: "Ann" and "Lee" give "Ann Lee"; only a surname gives "Lee"; in every
                // other case the first name is used as is, even if it is empty.
                if (!StringUtils.isEmpty(fname) && !StringUtils.isEmpty(lname))
                    fio = fname + " " + lname;
                else if (StringUtils.isEmpty(fname) && !StringUtils.isEmpty(lname))
                    fio = lname;
                else fio = fname;

                fioValue.setText(fio);
            }

            if (emailValue != null)
                emailValue.setText(UserSession.getInstance().getEmail());

            if (logoffValue != null)
                logoffValue.setText(UserSession.getInstance().getLogin());

        }

        var mode = preferences.getInt(AppSettings.KEY_YMAP_MODE, 0);

        var mapTypes = getResources().getStringArray(R.array.ymap_mode_name_ex);

        // The stored mode is used directly as an index into the label array, so it must be a valid
        // position in that array.
        modeValue.setText(mapTypes[mode]);
    }

    @Override
    protected void onActivityAttached(Activity activity) {
        super.onActivityAttached(activity);
    }

    @Override
    protected void onDetachedHook() {
        super.onDetachedHook();
    }

    @Override
    protected void handleEvent(AppEvent event) {
        // Redraws on code 26, the same code logoff sends, before passing the event to the base
        // class.
        if (event.code == 26)
            refresh();
        super.handleEvent(event);
    }

    @Override
    protected void onBack() {
        // The close button also reaches this through onCloseClicked, so both leave by going back
        // one screen.
        ScreenStack.getInstance().goBack();
    }
}
