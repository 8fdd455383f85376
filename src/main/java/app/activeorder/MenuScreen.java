/*
 * Order-creation screen that, on unsubscribe, syncs the service proxy and posts a map-objects
 * event with null, and on action starts the driver-info task after the base handling.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import app.event.MapObjectsEvent;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class MenuScreen extends CreateOrderPresenter {

    public MenuScreen(ScreenStack stack, BaseScreen parent) {
        super(stack, parent);
    }

    @Override
    protected void unsubscribe() {
        super.unsubscribe();
        MaximaClientServiceProxy.getInstance().sync();
        MaximaClientServiceProxy.getInstance().submitPacket(new MapObjectsEvent(null));
    }

    @Override
    public void onAction() {
        super.onAction();
        MaximaClientServiceProxy.getInstance().startDriverInfoTask();
    }

}
