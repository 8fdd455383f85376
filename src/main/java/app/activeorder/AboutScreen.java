/*
 * Light-mode screen that supplies a url and title through ScreenInfo and, once per activation,
 * submits a ShowScreenEvent with code 8 through the service proxy. The title always comes from the
 * drawer_about string resource.
 */
package app.activeorder;

import app.event.ShowScreenEvent;
import app.nav.model.ScreenInfo;
import app.nav.stack.ScreenState;
import app.nav.stack.ScreenStack;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class AboutScreen extends BaseScreen implements ScreenInfo
{
  String url;

  public AboutScreen(ScreenStack host, BaseScreen parent)
  {
    super(host, parent);

    this.screenMode = ScreenState.Light;
  }

  public final void setUrl(String url) {this.url = url; }

  /**
   * A url that StringUtils.isEmpty reports as empty falls back to the about_url string resource,
   * so setUrl is only needed to override it.
   */
  @Override
  public String getUrl() {
    if (!StringUtils.isEmpty(url))
      return url;

    return host.getContext().getString(R.string.about_url);
  }

  @Override
  public String getTitle() {
    boolean clientMode = AppSettings.clientMode;
    return host.getContext().getString(R.string.drawer_about);
  }

  @Override
  public int getMenuType() {
    return 0;
  }

  @Override
  public void onAction() {
    // Runs from BaseScreen.activate, once per activation.
    MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(8));
  }
}
