package app.activeorder;

import app.nav.stack.ScreenStack;
import app.event.ExtraServicesEvent;

public class MenuScreen extends CreateOrderPresenter {

    public MenuScreen(ScreenStack stack, BaseScreen parent) {
        super(stack, parent);
    }

    @Override
    protected void subscribe() {
        super.subscribe();
        ClientServiceProxy.getInstance().sync();
        ClientServiceProxy.getInstance().submitPacket(new ExtraServicesEvent(null));
    }

    @Override
    public void onAction() {
        super.onAction();
        ClientServiceProxy.getInstance().refreshState();
    }

}
