package app.activeorder;

import app.nav.stack.ScreenStack;
import app.event.ExtraServicesEvent;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public class MenuScreen extends CreateOrderPresenter {

    public MenuScreen(ScreenStack stack, BaseScreen parent) {
        super(stack, parent);
    }

    @Override
    protected void unsubscribe() {
        super.unsubscribe();
        MaximaClientServiceProxy.getInstance().sync();
        MaximaClientServiceProxy.getInstance().submitPacket(new ExtraServicesEvent(null));
    }

    @Override
    public void onAction() {
        super.onAction();
        MaximaClientServiceProxy.getInstance().startDriverInfoTask();
    }

}
