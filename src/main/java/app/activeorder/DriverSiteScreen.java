/*
 * UrlScreen titled with the sys_drawer_to_driver string resource. The two-argument constructor
 * takes its url from getDriverSiteUrl, which builds a String from a fixed byte array, while the
 * three-argument one accepts any url.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class DriverSiteScreen extends UrlScreen
{
  public DriverSiteScreen(ScreenStack host, BaseScreen parent)
  {
    this(host, parent, getDriverSiteUrl());
  }

  public DriverSiteScreen(ScreenStack host, BaseScreen parent, String url)
  {
   super(host, parent, host.getContext().getString(R.string.sys_drawer_to_driver), url);
  }

  static String getDriverSiteUrl() {
      return new String(new byte[]{104, 116, 116, 112, 58, 47, 47, 103, 101, 116, 109, 111, 116, 111, 114, 46, 114,
      117, 47, 102, 111, 114, 45, 100, 114, 105, 118, 101, 114, 115});
  }
}
