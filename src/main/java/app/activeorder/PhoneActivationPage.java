/*
 * Drives a two-step phone sign-in screen. registerDevice sends a registration request and
 * remembers its id, and handleMessage matches the server reply (event code 10) against that id. On
 * success it stores the returned session data in UserSession and switches step from PhoneInput to
 * CodeConfirm. confirmCode then sends the code with the stored guid and promoCode under a second
 * request id; a matching OK reply saves the user profile, removes this screen and opens either the
 * promo screen or the refreshed top screen. The step field decides which screen reload() asks for
 * and what onBack() does, and permission results (event code 49) are matched against
 * permissionCode.
 */
package app.activeorder;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Vector;

import app.api.response.ActivationResponse;
import app.api.response.UserProfileResponse;
import app.event.AppEvent;
import app.event.DialogEvent;
import app.event.ReplyEvent;
import app.event.ShowScreenEvent;
import app.event.PermissionRequestEvent;
import app.event.PermissionResultEvent;
import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.net.IdGenerator;
import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class PhoneActivationPage extends BaseScreen {
    /**
     * Set by submitPhone so the next successful activation reply also shows the "code repeated"
     * message; cleared after that message and when back leaves the code step.
     */
    private boolean codeRequested;
    /**
     * Copied from the activation reply's usePromoCode; when true, a successful confirmation
     * replaces the top screen with a PromoScreen instead of refreshing it.
     */
    public boolean needsRegistration;
    /**
     * Kept by registerDevice so that a session-error retry and submitPhone can send the same
     * number again.
     */
    String phoneNumber;
    public String errorMessage;
    /**
     * Taken from the activation reply's mode field.
     */
    public int codeLength;
    /**
     * Set from a successful activation reply and sent back with the code by confirmCode.
     */
    public String guid;
    public String accountLogin;
    /**
     * Taken from the reply's clientPhone; submitPhone passes it to registerDevice as the
     * registration key.
     */
    public String accountKey;
    public String promoCode;
    /**
     * Request ids are compared with ReplyEvent.requestId to tell which of this screen's requests a
     * reply answers; each new request overwrites its id, so replies to earlier requests of the
     * same kind stop matching.
     */
    long activationRequestId = 0;
    long confirmRequestId = 0;
    /**
     * Together with lastCode, gives confirmCode its five-second guard against the same code being
     * sent twice.
     */
    long lastActivationTime = 0;
    String lastCode = "";
    long registerRequestId = 0;

    /**
     * Zero until requestPermissions sends a request.
     */
    int permissionCode = 0;

    public PhoneActivationPage(ScreenStack host, BaseScreen parent) {
        super(host, parent);

        this.screenMode = ScreenState.Main;
        this.step = AuthStep.PhoneInput;
    }

    @Override
    public int getMenuType() {
        return 3;
    }

    @Override
    public ScreenState getScreenMode() {
        return ScreenState.Main;
    }

    AuthStep step;


    @Override
    protected void handleMessage(AppEvent event) {
        int i;

        switch (event.code) {
            case 49:
                PermissionResultEvent permResult = (PermissionResultEvent) event;

                if (permResult.requestCode == permissionCode) {
                    boolean allGranted = true;

                    // A null grantResults array leaves allGranted true, so it counts as granted.
                    if (permResult.grantResults != null) {
                        for (i = 0; i < permResult.grantResults.length; i++) {
                            if (permResult.grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    if (allGranted) {
                        MaximaClientServiceProxy.getInstance().restartLocationTracking();
                    }
                }
                break;
            case 10:
                ReplyEvent resp = (ReplyEvent) event;

                if (resp.requestId == activationRequestId) {

                    // On a session error the activation is retried with the phone from UserSession
                    // as key; registerDevice assigns a new activationRequestId, so the next reply
                    // is handled here again. Progress is not reset on this path because the retry
                    // keeps it running.
                    if (resp.failed && ServerApi2.isSessionError(resp.errorMessage)) {
                        if (AppSettings.isDebug(AppApplication.getContext())) {
                            host.showMessage(resp.errorMessage);
                        }
                        this.registerDevice(UserSession.getInstance().getPhone(), UserSession.getInstance().getLogin(), phoneNumber, UserSession.getInstance().getName());
                        return;
                    }

                    ScreenStack.getInstance().resetProgress();

                    ActivationResponse activation = null;
                    try {
                        activation = ActivationResponse.parse(resp.data);

                        // The "OK" result (any letter case) and isFailed() must both agree before
                        // the session is updated.
                        if (activation.result.equalsIgnoreCase("OK") && !activation.isFailed()) {
                            UserSession.getInstance().setPhone(activation.clientPhone);
                            UserSession.getInstance().save();
                            AppSettings.deviceGuid = activation.guid;
                            AppSettings.serverMessage = activation.activationMessage;
                            // Stored as an empty string, never null, when the reply carries no
                            // error text.
                            errorMessage = !StringUtils.isEmpty(activation.getErrorMessage()) ? activation.getErrorMessage() : "";
                            codeLength = activation.mode;
                            guid = activation.guid;
                            accountLogin = activation.phones;
                            accountKey = activation.clientPhone;
                            needsRegistration = activation.usePromoCode;

                            boolean invited = activation.invited;
                            String invitedBy = activation.invitedBy;

                            // The step changes before reloadScreen so that the reload shows the
                            // code entry screen.
                            step = AuthStep.CodeConfirm;
                            host.reloadScreen(this);

                            if (codeRequested) {
                                codeRequested = false;
                                host.showMessageRes(R.string.activation_code_repeated);
                            }

                            requestPermissions();
                        } else {
                            // Connection errors get a fixed message. Any other error text goes
                            // through host.showError.
                            if (ServerApi2.isConnectionError(activation.getErrorMessage())) {
                                host.showErrorMessage(R.string.error_server_not_response);
                            } else {
                                host.showError(activation.getErrorMessage());
                            }
                        }
                    } catch (Exception ex) {
                        // A parse failure, or any other exception in this block, is shown to the
                        // user as the exception message instead of propagating.
                        host.showMessage(ex.getMessage());
                    }
                } else if (resp.requestId == confirmRequestId || resp.requestId == registerRequestId) {

                    // Confirmation and registration replies share this handler; both are parsed as
                    // a user profile.
                    host.resetProgress();

                    UserProfileResponse profile = UserProfileResponse.fromObject(resp.data);

                    if (profile.result.equalsIgnoreCase("OK") && !profile.isFailed()) {
                        UserSession.getInstance().setUid(profile.getUid());
                        UserSession.getInstance().setPhone(profile.getPhone());
                        UserSession.getInstance().setHash(profile.hash);
                        UserSession.getInstance().setName(profile.name);
                        UserSession.getInstance().setSurname(profile.surname);
                        UserSession.getInstance().setPatronymic(profile.patronymic);
                        // The profile is persisted before event 26 is submitted and before this
                        // screen is removed.
                        UserSession.getInstance().save();

                        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(26));
                        host.removeScreen(this);
                        if (AppSettings.altMode) {
                            host.showScreen(12);
                        }

                        if (needsRegistration) {
                            // The promo screen gets the current top screen, after this one was
                            // removed, as its parent.
                            host.replaceTop(new PromoScreen(host, host.getTop(), true), true);
                        } else {
                            host.refreshTop();
                        }

                        if (!StringUtils.isEmpty(profile.extraMessage2)) {
                            // Only the dialog icon depends on whether bonuses are enabled; the
                            // close button text is the same either way.
                            MaximaClientServiceProxy.getInstance().submitPacket(new DialogEvent(profile.extraMessage2, AppSettings.isBonusesEnabled() ? R.drawable.bonus : R.drawable.attention, "", R.string.references__recived_bonus__close_button));
                        }

                        // The GPS-signal dialog appears only when the last stored coordinates form
                        // a valid location.
                        if (AddressUtils.isValidLocation(AppSettings.lastLatitude, AppSettings.lastLongitude)) {
                            MaximaClientServiceProxy.getInstance().submitPacket(new DialogEvent(host.getContext().getString(R.string.init_complite_with_gps_signal), R.drawable.attention, "", R.string.common_text_close));
                        }
                        // Failing to get or save the push token is only logged and does not undo
                        // the completed sign-in.
                        try {
                            AppSettings.savePushToken(host.getContext(), FirebaseInstanceId.getInstance().getToken());
                        } catch (Exception e) {
                            Logger.d(e);
                        }

                        if (!AppSettings.altMode) {
                            MaximaClientServiceProxy.getInstance().requestClientInfo();
                        }
                    } else {
                        if (ServerApi2.isConnectionError(profile.getErrorMessage())) {
                            host.showErrorMessage(R.string.error_server_not_response);
                        } else {
                            host.showError(profile.getErrorMessage());
                        }
                    }
                }
        }

        super.handleMessage(event);
    }

    @Override
    public void onAction() {
        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(5));
    }

    @Override
    public boolean onBack() {
        // Back from the code step returns to phone entry and consumes the key; from phone entry
        // the base class decides.
        if (this.step == AuthStep.CodeConfirm) {
            this.step = AuthStep.PhoneInput;
            codeRequested = false;
        } else {
            return super.onBack();
        }

        return true;
    }

    @Override
    public void reload() {
        switch (step) {
            case PhoneInput:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(5));
                break;
            case CodeConfirm: {
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(22));
                break;
            }
        }
    }

    void requestPermissions() {
        Vector<String> permissions = new Vector<>();

        boolean altMode = AppSettings.altMode;

        boolean areAllGranted = true;

        for (int i = 0; i < permissions.size(); i++) {
            int hasPermission = ContextCompat.checkSelfPermission(host.getContext(), permissions.elementAt(i));
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                areAllGranted = false;

            }
        }

        if (!areAllGranted) {
            permissionCode = IdGenerator.nextIntId();
            MaximaClientServiceProxy.getInstance().submitPacket(
                new PermissionRequestEvent(
                    permissionCode,
                    permissions.toArray(new String[0]),
                    host.getContext().getString(R.string.request_permission_for__auto_registration),
                    new String[0]
                )
            );
        }
    }

    /**
     * Re-requests the code: accountKey is the value from the last activation reply and phoneNumber
     * the one kept by the last registerDevice call.
     */
    public void submitPhone() {
        this.codeRequested = true;
        this.registerDevice(accountKey, UserSession.getInstance().getLogin(), phoneNumber, UserSession.getInstance().getName());
    }

    /**
     * synchronized so the duplicate check and the update of lastCode and lastActivationTime happen
     * as one step when codes arrive from several threads.
     */
    public synchronized void confirmCode(String code) {
        // ignore the same code submitted again within 5 seconds
        if (lastCode.equalsIgnoreCase("" + code) && Math.abs(lastActivationTime - System.currentTimeMillis()) < 5000) {
            return;
        }

        lastCode = code;
        lastActivationTime = System.currentTimeMillis();
        host.showLoading(R.string.activation_in_progress);
        // Each submitted code gets a fresh id, so only the reply to the latest submission is
        // handled.
        confirmRequestId = IdGenerator.nextLongId();

        // promoCode is the text stored by setPromoCode().
        MaximaClientServiceProxy.getInstance().requestAuth(confirmRequestId, guid, code, promoCode);
    }

    /**
     * accountKey goes only into the request, while accountPhoneNumber is saved as the session
     * login.
     */
    public void registerDevice(String accountKey, String accountPhoneNumber, String phoneNumber, String accountName) {
        // Without a default server key nothing is saved or sent; only a message is shown.
        if (StringUtils.isEmpty(AppSettings.defaultServerKey)) {
            ScreenStack.getInstance().showMessageRes(R.string.server_address_is_empty);
            return;
        }

        // Login and a non-empty name are saved before the request, so they stay saved even if
        // registration later fails.
        UserSession.getInstance().setLogin(accountPhoneNumber);
        if (!StringUtils.isEmpty(accountName)) {
            UserSession.getInstance().setName(accountName);
        }

        UserSession.getInstance().save();

        // Progress shown here is cleared by resetProgress when the activation reply arrives,
        // except on the session-error retry.
        ScreenStack.getInstance().showProgress("");

        activationRequestId = IdGenerator.nextLongId();
        this.phoneNumber = phoneNumber;

        MaximaClientServiceProxy.getInstance().requestRegistration(activationRequestId, accountKey, phoneNumber, accountName);
    }

    /**
     * Moves straight to the code step and reloads; the text is only sent later, with the next
     * confirmCode call.
     */
    public void setPromoCode(String text) {
        this.promoCode = text;
        this.step = AuthStep.CodeConfirm;
        host.reloadScreen(this);
    }
}
