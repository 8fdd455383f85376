/*
 * Generic screen that exposes a fixed title and url through ScreenInfo and, once per activation,
 * submits a ShowScreenEvent with code 36; DriverSiteScreen extends it with a preset title.
 */
package app.activeorder;

import app.event.ShowScreenEvent;
import app.nav.model.ScreenInfo;
import app.nav.stack.ScreenState;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * Light-mode screen holding a title and a url.
 */
public class UrlScreen extends BaseScreen implements ScreenInfo
{
  String url;
  String title;

  public UrlScreen(ScreenStack host, BaseScreen parent, String title, String url)
  {
    super(host, parent);

    this.screenMode = ScreenState.Light;
    this.title = title;
    this.url = url;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Menu type 0, the same value AboutScreen and SettingsScreen return.
   */
  @Override
  public int getMenuType() {
    return 0;
  }

  @Override
  public void onAction() {
    // Runs from BaseScreen.activate, once per activation.
    MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(36));
  }
}
