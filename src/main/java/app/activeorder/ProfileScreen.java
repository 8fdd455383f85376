/*
 * Light-mode screen whose action posts a show-screen event with code 4 through the service proxy;
 * it reports menu type 2 and adds nothing else.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import app.nav.stack.ScreenState;
import app.event.ShowScreenEvent;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class ProfileScreen extends BaseScreen {

    public ProfileScreen(ScreenStack stack, BaseScreen parent) {
        super(stack, parent);
        screenMode = ScreenState.Light;
    }

    @Override
    public int getMenuType() {
        return 2;
    }

    @Override
    public void onAction() {
        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(4));
    }

}
