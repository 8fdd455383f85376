/*
 * Abstract base for screens held by a ScreenStack: each instance registers an EventListener with
 * the service proxy at construction, routing events to handleMessage. activate runs onAction once
 * until deactivate, which cancels and removes that listener. resubscribe installs a new listener
 * after a cancellation. dispatchAction lets an unhandled action bubble up the parent chain.
 */
package app.activeorder;

import app.event.AppEvent;
import app.event.EventListener;
import app.nav.stack.ScreenState;
import app.nav.stack.ScreenStack;
import common.log.Logger;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public abstract class BaseScreen {

  public BaseScreen parent;
  public ScreenStack host;

  boolean activated = false;
  boolean deactivated = false;

  protected ScreenState screenMode;

  EventListener handler;

  protected boolean handleAction(int action) { return false; }

  /**
   * Checks this screen first, then each parent in turn; false when no ancestor handles the
   * action.
   */
  public final boolean dispatchAction(int action)
  {
    if (handleAction(action))
      return true;

    if (parent != null)
      return parent.dispatchAction(action);
    else
      return false;
  }

  public BaseScreen(ScreenStack stack, BaseScreen parent)
  {
    this.parent = parent;
    host = stack;

    screenMode = ScreenState.Unknown;

    // Exceptions thrown by handleMessage are logged here and never propagate out of onEvent.
    handler = new EventListener()
    {
      @Override
      public void onEvent(AppEvent message) {
        try {
          BaseScreen.this.handleMessage(message);
        } catch (Exception e) {
          Logger.logException(e);
        }
      }
    };

    MaximaClientServiceProxy.getInstance().addListener(handler);
  }

  protected void handleMessage(AppEvent message){ }
  public int getScreenId() { return -1; }
  public abstract int getMenuType();

  public ScreenState getScreenMode() { return screenMode; }

  public abstract void onAction();

  protected void unsubscribe() {
    // Marking the listener cancelled before removal is what lets resubscribe detect it and build a
    // replacement.
    handler.setCancelled(true);
    MaximaClientServiceProxy.getInstance().removeListener(handler);
  }

  public boolean onBack() { return false; }
  public void onResume() { }

  public void deactivate() {
    // Repeated deactivate calls do nothing until activate clears the flag.
    if (deactivated)
      return;

    unsubscribe();

    deactivated = true;
    activated = false;
  }

  public void resubscribe() {
    // A live listener is left in place, so calling this on a subscribed screen adds no second
    // subscription.
    if (handler == null || handler.isCancelled())
    {
      handler = new EventListener()
      {
        @Override
        public void onEvent(AppEvent message) {
          try {
            BaseScreen.this.handleMessage(message);
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
      };

      MaximaClientServiceProxy.getInstance().addListener(handler);
    }
  }

  public void reload() { }

  /**
   * Adds the current handler to the given service directly, while the constructor and resubscribe
   * go through the proxy.
   */
  public void subscribe(MaximaClientService service) {
    service.addListener(handler);
  }

  public final void activate() {
    // onAction runs once per activate; further calls do nothing until deactivate runs again.
    if (activated)
      return;

    onAction();

    activated = true;
    deactivated = false;
  }
}
