/*
 * Lets the user invite phone contacts and view bonus history. inviteContacts, once a user name
 * exists, gives each chosen contact its own request id in the parallel vectors contactIds and
 * contacts, which stay index-aligned, and sends one invite per contact. handleMessage takes each
 * reply (event code 10) whose id is in contactIds, files the contact as accepted or pending,
 * collects error text, and removes that index from both vectors. Once contacts is empty,
 * submitInvites shows the errors and asks for an SMS to the accepted contacts. The state field
 * picks the screen reload() shows and is reset by onBack.
 */
package app.activeorder;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Vector;

import app.event.AppEvent;
import app.event.ReplyEvent;
import app.event.ShowScreenEvent;
import app.event.PermissionRequestEvent;
import app.event.PermissionResultEvent;
import app.event.SmsRequestMessage;
import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.net.IdGenerator;
import app.api.response.ServerResponse;
import app.util.StringUtils;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.contacts.ContactItem;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class ReferencesPage extends BaseScreen {
    public String nickname;
    public int type;
    public int limit;
    /**
     * Rebuilt for each batch; acceptedContacts receives the SMS, and pendingContacts holds
     * contacts whose invite failed.
     */
    private Vector<ContactItem> acceptedContacts;
    private Vector<ContactItem> pendingContacts;
    /**
     * Index i here matches contacts.elementAt(i); every add or remove must touch both vectors at
     * the same index.
     */
    Vector<Long> contactIds;
    Vector<ContactItem> contacts;
    /**
     * Error texts from failed replies, each followed by a blank line.
     */
    StringBuilder resultText;
    public String inviteText;

    public String inviteLink;

    int permissionRequestCode = 0;
    int referralLimit = 50;

    public ReferencesPage(ScreenStack host, BaseScreen parent, String nickname, int type, int limit) {
        super(host, parent);
        this.screenMode = ScreenState.Light;
        this.state = PrefsScreenKind.Prefs;
        this.nickname = nickname;
        this.type = type;
        this.limit = limit;
        // getLimit returns referralLimit, so the value passed here replaces the initial 50.
        this.referralLimit = limit;
    }

    private void sendContactInvites() {
        // Relies on contactIds and contacts having the same length, as initContacts builds them.
        for (int i = 0; i < contactIds.size(); i++) {
            MaximaClientServiceProxy.getInstance().sendInvite(contactIds.elementAt(i), contacts.elementAt(i).getPhone());
        }
    }

    private void submitInvites() {
        // Errors are shown even when some invites succeeded; the SMS step still runs for the
        // accepted ones.
        if (!StringUtils.isEmpty(resultText.toString())) {
            host.showError(resultText.toString());
        }

        if (acceptedContacts.size() > 0) {

            // In altMode the text comes from a string resource with referralLimit and nickname as
            // its two arguments; otherwise the text from setInviteText is used.
            String text = AppSettings.altMode ? String.format(host.getContext().getString(R.string.references_prompt_friend_text), "" + referralLimit, nickname) : inviteText;

            MaximaClientServiceProxy.getInstance().submitPacket(new SmsRequestMessage(acceptedContacts, text));
        }
    }

    private void sendText(String text) {
        MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(51, text));
    }

    public void startContactPick() {
        // Without READ_CONTACTS a request goes out under a new code and the selector opens only
        // after the result is handled; with it the state switches at once.
        if (ContextCompat.checkSelfPermission(host.getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestCode = IdGenerator.nextIntId();
            MaximaClientServiceProxy.getInstance().submitPacket(
                new PermissionRequestEvent(
                    permissionRequestCode,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    host.getContext().getString(R.string.request_permission_for__read_contacts),
                    new String[0]
                )
            );
        } else {
            state = PrefsScreenKind.Prefs_ContactSelector;
            host.reloadScreen(this);
        }
    }

    public void setState(PrefsScreenKind state) {
        this.state = state;
        reload();
    }

    public void setInviteText(String text, String link) {
        inviteText = text;
        inviteLink = link;
    }

    public void sendNickname() {
        sendText(nickname);
    }

    public void openBonusesHistory() {
        this.state = PrefsScreenKind.Prefs_BonusesHistory;
        reload();
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    PrefsScreenKind state;

    @Override
    protected void handleMessage(AppEvent event) {
        switch (event.code) {
            case 49:
                PermissionResultEvent ev = (PermissionResultEvent) event;
                if (ev.requestCode == permissionRequestCode) {

                    boolean allGranted = true;
                    if (ev.grantResults != null) {
                        for (int i = 0; i < ev.grantResults.length; i++) {
                            if (ev.grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    // An empty grantResults array counts as a refusal even though the loop leaves
                    // allGranted true, while a null array counts as granted. Example: [] gives the
                    // rejected message; [GRANTED] calls startContactPick, which re-checks the
                    // permission and opens the selector.
                    if (allGranted && (ev.grantResults == null || ev.grantResults.length > 0)) {
                        startContactPick();
                    } else {
                        host.showMessageRes(R.string.request_permission_for__read_contacts__rejected);
                    }
                    // A matched permission result returns without reaching super.handleMessage;
                    // unmatched ones fall through to it.
                    return;
                }
                break;
            case 10:
                ReplyEvent resp = (ReplyEvent) event;
                Long requestId = resp.requestId;

                // contactIds is null until the first batch, and each new batch replaces it, so
                // replies from an earlier batch no longer match and are ignored.
                if (contactIds != null && contactIds.contains(requestId)) {
                    int index = contactIds.indexOf(requestId);
                    ContactItem item = contacts.elementAt(index);

                    // A transport failure and a server-side failure are both recorded as pending
                    // with their error text.
                    if (resp.failed) {
                        resultText.append(resp.errorMessage).append("\n\n");
                        pendingContacts.add(item);
                    } else {
                        ServerResponse serverResp = ServerResponse.fromConnection(resp.data);

                        if (!serverResp.isFailed()) {
                            acceptedContacts.add(item);
                        } else {
                            resultText.append(serverResp.getErrorMessage()).append("\n\n");
                            pendingContacts.add(item);
                        }
                    }

                    // Removing from both vectors at the same index keeps the remaining ids and
                    // contacts aligned.
                    contactIds.removeElementAt(index);
                    contacts.removeElementAt(index);

                    // all replies arrived
                    if (contacts.size() == 0) {
                        host.resetProgress();
                        submitInvites();
                    }
                }
                break;
        }

        super.handleMessage(event);
    }

    @Override
    public void onAction() {
        reload();
    }

    @Override
    public boolean onBack() {
        // Back from the contact selector or bonus history returns to the main Prefs view and
        // consumes the key.
        if (this.state == PrefsScreenKind.Prefs_ContactSelector || this.state == PrefsScreenKind.Prefs_BonusesHistory) {
            this.state = PrefsScreenKind.Prefs;
            reload();
            return true;
        }

        return super.onBack();
    }

    @Override
    public void resubscribe() {
        super.resubscribe();
    }

    @Override
    public void reload() {
        switch (state) {
            case Prefs:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(29));
                break;
            case Prefs_ContactSelector:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(30));
                break;
            case Prefs_BonusesHistory:
                MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(53));
                break;
        }
    }

    public int getLimit() {
        return referralLimit;
    }

    public void requestBonusHistory(long requestId) {
        MaximaClientServiceProxy.getInstance().requestBonusHistory(requestId);
    }

    public void inviteContacts(List<ContactItem> items) {
        // Without a stored user name, event 52 is submitted instead and no invites go out.
        if (StringUtils.isEmpty(UserSession.getInstance().getName())) {
            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(52));
        } else {
            initContacts(items);
        }
    }

    public void initContacts(List<ContactItem> items) {
        // A null or empty list does nothing and shows no progress.
        if (items != null && items.size() > 0) {
            host.showProgress("");
            contactIds = new Vector<>();
            contacts = new Vector<>();

            resultText = new StringBuilder();


            // Example: three contacts get three new ids; if replies arrive for the second, then
            // the first, then the third, each removal shifts later entries down, and the batch
            // completes when the third reply empties both vectors.
            for (int i = 0; i < items.size(); i++) {
                contactIds.add(IdGenerator.nextLongId());
                contacts.add(items.get(i));
            }


            acceptedContacts = new Vector<>();
            pendingContacts = new Vector<>();

            sendContactInvites();

        }
    }
}
