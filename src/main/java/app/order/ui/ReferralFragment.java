/*
 * Runs the referral screen, showing bonus prompts, the user's promo code and the bonus balance,
 * and sending button taps to the ReferencesPage on the ScreenStack. onCreateView wires the
 * optional buttons first and then looks up the page, whose type, limit and nickname fill the
 * texts. The balance comes from UserSession, both at creation and whenever event 42 arrives. Event
 * 51 carries a string that is built into the share message, or the page's inviteLink is used
 * instead. The AppSettings flags decide whether the history button is shown and which share path
 * and message are used.
 */
package app.order.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activeorder.ReferencesPage;
import app.util.ErrorReporter;
import app.common.ShareUtils;
import app.event.AppEvent;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ReferralFragment extends BaseFragment {
    /**
     * Set only in onCreateView and stays null when the stack holds no page; openBonusesHistory
     * checks for null, and the other actions catch the exception a null page would cause.
     */
    private ReferencesPage referencesPage;
    private TextView bonusWinText;
    private TextView bonusFriendText;
    private TextView promoCodeText;
    private TextView bonusesText;

    public static ReferralFragment newInstance() {
        return new ReferralFragment();
    }

    /**
     * Failures are only logged, not shown.
     */
    private void openBonusesHistory() {
        try {
            if (referencesPage != null) {
                referencesPage.openBonusesHistory();
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    /**
     * Exceptions from the page, including one from a null page, are shown to the user.
     */
    private void inviteFriends() {
        try {
            referencesPage.startContactPick();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    private void shareInvite() {
        try {
            referencesPage.sendNickname();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    /**
     * When promoShareEnabled is set, the nickname is put into the code parameter of a share-page
     * URL that is opened with ACTION_VIEW, and any exception, such as no activity handling the
     * intent, is only logged. Otherwise it falls back to shareInvite.
     */
    private void shareToVk() {
        if (AppSettings.promoShareEnabled)try {
            String url = "https://vk.com/share.php?url=http://taxi.example/promo?code=%s";
            url = String.format(url, referencesPage.nickname);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e){
            ErrorReporter.logError(e);
        }
        else shareInvite();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;
        view = inflater.inflate(R.layout.fragment_references_new_ex, container, false);
        setupNavigation(view);

        View v = view.findViewById(R.id.cmdMainNavigation);

        v = view.findViewById(R.id.cmdBonusesHistory);
        if (v != null) {
            // Hiding the button stops taps on it, even though the listener is still attached.
            if (!AppSettings.bonusHistoryEnabled) {
                v.setVisibility(View.GONE);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBonusesHistory();
                }
            });
        }

        // Each button is looked up and null-checked on its own, so a layout without some of them
        // still works.
        v = view.findViewById(R.id.btn_vk);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareToVk();
                }
            });
        }

        v = view.findViewById(R.id.btn_viber);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareInvite();
                }
            });
        }

        v = view.findViewById(R.id.btn_whatsapp);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareInvite();
                }
            });
        }

        v = view.findViewById(R.id.btn_share);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareInvite();
                }
            });
        }

        v = view.findViewById(R.id.btnFrends);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriends();
                }
            });
        }

        // Every text filled below reads its fields from this page, so the lookup has to come
        // before them. The click handlers only use it later, on a tap. With no page on the stack,
        // the top screen is reloaded.
        referencesPage = (ReferencesPage) ScreenStack.getInstance().findScreen(ReferencesPage.class);
        if (referencesPage == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }

        // The first prompt formats the page's type and the second its limit, each with the bonus
        // unit from AppSettings; Html.fromHtml renders markup in the string resources.
        bonusWinText = (TextView) view.findViewById(R.id.textBonusWin);
        if (bonusWinText != null){
            bonusWinText.setText(Html.fromHtml(String.format( getString(R.string.references_prompt_ex),referencesPage.type, AppSettings.getBonusUnit(getContext()))));
        }
        bonusFriendText = (TextView) view.findViewById(R.id.textBonusFriend);
        if (bonusFriendText != null) {
            bonusFriendText.setText(Html.fromHtml(String.format( getString(R.string.references_prompt_ex2),referencesPage.limit,AppSettings.getBonusUnit(getContext()))));
        }
        // Unlike the two prompt views, the promo code and balance views are used without a null
        // check, so the layout must contain them.
        promoCodeText = (TextView) view.findViewById(R.id.my_promo_code_value);
        promoCodeText.setText(referencesPage.nickname);

        bonusesText = (TextView) view.findViewById(R.id.myBonuses);
        bonusesText.setText("" + ru.calbeto.maximaclient.app.UserSession.getInstance().getBonusBalance());

        return view;
    }

    @Override
    public String getTitle(){
        return "Рефералка";
    }

    @Override
    protected void handleEvent(AppEvent e){
        // 51: share the invite, 42: bonus balance changed
        if (e.code == 51){
            // With promoShareEnabled, the resource is filled with the page limit and the event
            // data twice, so e.data must be a String or the cast fails; otherwise the page's
            // inviteLink is shared unchanged.
            String message = null;
            if (AppSettings.promoShareEnabled)message = String.format(getString(R.string.references_prompt_share_text), referencesPage.getLimit()+"", (String) e.data, (String) e.data);
             else message = referencesPage.inviteLink;
            ShareUtils.shareText(getActivity(),message);
        }
        else if (e.code == 42){
            // Refreshes the balance the same way onCreateView first set it.
            bonusesText.setText("" + ru.calbeto.maximaclient.app.UserSession.getInstance().getBonusBalance());
        } else super.handleEvent(e);
    }

    /**
     * Back on this screen just returns to the previous one.
     */
    @Override
    protected void onBack(){
        // Exceptions from goBack are shown to the user instead of being thrown.
        try {

            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }
}
