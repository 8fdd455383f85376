/*
 * Base activity that turns events arriving on its main-thread Handler into dialogs, toasts, data
 * callbacks or logout, and gives subclasses shared dialog and toast helpers. onCreate builds the
 * Handler and registers for preference changes. Each message posted to the Handler goes through
 * processMessage, which drops it once onDestroy has set the destroyed flag and otherwise hands an
 * AppEvent payload to handleMessageObject. Subclasses react by overriding onData, onRequestFailed,
 * onEvent and onPreferenceChanged. Activity results are rebroadcast on the EventBus before the
 * superclass sees them, and preference callbacks are wrapped so an exception is logged rather than
 * thrown.
 */
package ru.calbeto.maximaclient.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.net.ServerResponse;
import app.event.ActivityResultEvent;
import app.event.AppEvent;
import app.event.EventBus;
import app.event.EventTypes;
import app.event.ReplyEvent;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.LogListener;
import common.log.Logger;

import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.ui.PayableActivity;

public abstract class ActivityBase extends PayableActivity implements OnSharedPreferenceChangeListener, LogListener {
    /**
     * Set in onCreate, which must run before onDestroy uses it to unregister this activity as a
     * listener.
     */
    protected SharedPreferences prefs;
    /**
     * Created in onCreate and bound to the thread running it. Every Message it receives goes to
     * processMessage, and showToastAsync posts through it, so neither works before onCreate.
     */
    protected Handler handler;

    /**
     * Set in onDestroy and cleared in onCreate. showAlert and processMessage check it, so a dead
     * activity shows no alert and handles no further events.
     */
    boolean destroyed = false;

    /**
     * Passes an empty title, which showAlert skips, so the dialog has only the message and the OK
     * button.
     */
    public void showError(String message) {
        showAlert("", message);
    }

    public void showAlert(String title, String message) {
        try {
            // A finishing or destroyed activity cannot host a dialog, so the text goes to
            // ErrorReporter instead of being dropped.
            if (destroyed || isFinishing()) {
                ErrorReporter.report(this, message);
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            if (!StringUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(true);

            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            ErrorReporter.reportException(this, "Ошибка при показе сообщения (error): " + message, e);
        }
    }

    /**
     * Clears every screen held by ScreenStack, then finishes this activity. Event type 60 calls
     * it, and subclasses extend it.
     */
    protected void logoutAndFinish() {
        ScreenStack.getInstance().destroyScreens();
        finish();
    }

    /**
     * Dispatch by numeric type: 2 shows an error dialog, 9 a toast, 10 delivers data, 60 logs out.
     * Every event then goes on to onEvent. A cast that does not match the data is caught here and shown as an
     * error.
     */
    protected void handleMessageObject(AppEvent event) {
        try {
            switch (event.code) {
                case 2: {
                    showError((String) event.data);
                    break;
                }
                case 9: {
                    showToast((String) event.data);
                    break;
                }
                case 10: {
                    // Type 10 must be a ReplyEvent. A failed reply goes to onRequestFailed, the
                    // others to onData.
                    ReplyEvent nle = (ReplyEvent) event;
                    if (nle.failed) {
                        onRequestFailed(nle.requestId, nle.errorMessage, nle.data);
                    } else {
                        onData(nle.requestId, nle.data);
                    }
                    // Runs after either callback, so a ServerResponse that carries an extra
                    // message shows it in a dialog whether or not the request failed.
                    if (nle.data instanceof ServerResponse && ((ServerResponse) nle.data).hasExtra()) {
                        showMessage(((ServerResponse) nle.data).getExtraMessage());
                    }
                    break;
                }
                case 60:
                    logoutAndFinish();
                    break;
            }
            onEvent(event);
        } catch (Exception e) {
            showError("Ошибка при обработке сообщения: " + e.getMessage());
        }
    }

    /**
     * Receives failed type-10 replies. The base does nothing, so subclasses override it to handle
     * errors.
     */
    protected void onRequestFailed(long id, String errorMessage, Object data) {
    }

    protected void onData(long id, Object data) {
        // To override
    }

    /**
     * Like showAlert, but the title comes from the empty string resource and there is no destroyed
     * or finishing check.
     */
    protected void showMessage(String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.empty));
            builder.setMessage(message);
            builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(true);
            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            ErrorReporter.reportException(this, "Ошибка при показе сообщения (message): " + message, e);
        }
    }

    protected void onPreferenceChanged(String key, SharedPreferences sharedPreferences) {
        // To override
    }

    /**
     * Ignores a null view, so callers need no null check of their own.
     */
    protected void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onLog(String text) {
        try {
            // Text is logged only when the boolean resource isd is true. A failed resource lookup
            // is logged as an exception instead of being thrown.
            if (getResources().getBoolean(R.bool.isd)) {
                Logger.log(text);
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Posting to the EventBus first lets listeners outside this activity see the result before
        // the superclass handles it.
        EventBus.post(new ActivityResultEvent(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the unregister call in onDestroy. Until then, every preference key change
        // reaches onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        destroyed = false;

        // A Handler built without a Looper argument uses the looper of the current thread. For
        // onCreate that is the main thread, so processMessage and posted runnables run on the UI
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }


    @Override
    protected void onDestroy() {
        // The flag is set before teardown, so messages still queued on the handler are dropped by
        // processMessage.
        destroyed = true;
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Exceptions from a subclass override are logged here, so a faulty preference handler
            // cannot break preference dispatch.
            onPreferenceChanged(key, sharedPreferences);
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    private void processMessage(Message msg) {
        try {
            // После уничтожения активности сообщения не обрабатываются
            if (destroyed) return;
            // Null messages, and messages whose obj is not an AppEvent, are ignored.
            if (msg != null && msg.obj instanceof AppEvent) {
                AppEvent handlerMessage = (AppEvent) msg.obj;
                Logger.info("Recived HandlerMessageObject: " + EventTypes.nameOf(handlerMessage.code) + " " + handlerMessage.toString());
                handleMessageObject(handlerMessage);
            }
        } catch (Exception e) {
            Logger.error("Base: Ошибка при обработке сообщения: " + e.getMessage(), e);
            showError("Base: Ошибка при обработке сообщения: " + e.getMessage());
        }
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showToastAsync(final String text) {
        // Runs the toast on the handler's thread, so callers on background threads can use it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    /**
     * Differs from showAlert in three ways: it has no title, it shows a Cancel button instead of
     * OK, and it does not check whether the activity is destroyed or finishing.
     */
    protected void showWarning(String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(message);
            builder.setPositiveButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(true);

            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            ErrorReporter.reportException(this, "Ошибка при показе сообщения (warning): " + message, e);
        }
    }
}
