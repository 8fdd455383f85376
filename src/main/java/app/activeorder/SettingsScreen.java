/*
 * Settings screen whose current page lives in page: activation submits the Settings view event 7,
 * reload submits the ShowScreenEvent for the current page, and onBack sends any subpage back to
 * Settings. setPage reloads only on an actual change, while openPermissions switches to
 * PermissionsInfo and asks the host to reload this screen. ScreenInfo supplies the privacy policy
 * url and the permissions info title.
 */
package app.activeorder;

import app.event.ShowScreenEvent;
import app.nav.model.ScreenInfo;
import app.nav.stack.ScreenState;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class SettingsScreen extends BaseScreen implements ScreenInfo
{
  /**
   * Starts on Settings; only onBack, setPage and openPermissions change it.
   */
  SettingsPage page = SettingsPage.Settings;

  public SettingsScreen(ScreenStack host, BaseScreen parent)
  {
    super(host, parent);

    this.screenMode = ScreenState.Light;
  }

  @Override
  public String getUrl() {
    return host.getContext().getString(R.string.privacy_policy_url);
  }

  @Override
  public String getTitle() {
    return host.getContext().getString(R.string.option_name__permissions_info);
  }

  @Override
  public int getMenuType() {
    return 0;
  }

  @Override
  public void onAction() {
    MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(7));
  }

  @Override
  public boolean onBack() {
    // Returns true without calling reload, so leaving a subpage submits no event here.
    if ((page == SettingsPage.PermissionsInfo) || (page == SettingsPage.EditFIO) || (page == SettingsPage.EditEmail)) {
      page = SettingsPage.Settings;
      return true;
    }
    return super.onBack();
  }

  @Override
  public void reload() {
    if (page == SettingsPage.Settings)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(7));
    else if (page == SettingsPage.EditFIO)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(52));
    else if (page == SettingsPage.EditEmail)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(51));
    else if (page == SettingsPage.PermissionsInfo)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(34));
  }

  /**
   * A call with the current page does nothing, so no duplicate event is submitted.
   */
  public void setPage(SettingsPage newPage) {
    if (page != newPage)
    {
      page = newPage;
      reload();
    }
  }

  public void openPermissions() {
    // Sets the page directly, without setPage's same-page check; the reload runs only on top.
    page = SettingsPage.PermissionsInfo;
    host.reloadScreen(this);
  }
}
