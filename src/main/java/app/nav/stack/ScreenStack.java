/*
 * Keeps one app-wide stack of screens and decides the first screen from cached orders and login
 * state. Every push, replace, removal or reorder reports the old and new top through
 * onScreenChanged, which may hide progress, always submits AppEvent(42) to the service proxy and
 * may stop the driver info task. Requests for order history, references, email and contacts each
 * store a fresh id in a field; the service replies arrive as code-10 events and are matched
 * against those ids. Those replies reach handleEvent only after attachService has added the
 * stack's listener to the service. install must run before getInstance returns anything but null.
 */
package app.nav.stack;

import android.content.Context;

import java.util.Vector;

import app.ui.adapter.Address;
import app.ui.adapter.SavedAddress;
import app.api.response.OrderHistoryResponse;
import app.api.response.ReferralResponse;
import app.api.response.ProfileInfoResponse;
import app.net.IdGenerator;
import core.client.app.config.CacheManager;
import app.event.AppEvent;
import app.event.EventBus;
import app.event.EventListener;
import app.event.ReplyEvent;
import app.event.ProgressEvent;
import app.event.RequestEvent;
import app.order.ui.OrderStatus;
import app.activeorder.AboutScreen;
import app.activeorder.ActiveOrderScreen;
import app.activeorder.BaseScreen;
import app.activeorder.OrdersHistoryScreen;
import app.activeorder.CardManageScreen;
import app.activeorder.CreateOrderPresenter;
import app.activeorder.DriverSiteScreen;
import app.activeorder.MenuScreen;
import app.activeorder.OrderStep;
import app.activeorder.PhoneActivationPage;
import app.activeorder.ProfileScreen;
import app.activeorder.PromoScreen;
import app.activeorder.ReferencesPage;
import app.activeorder.SelectionScreen;
import app.activeorder.ServiceDeskMessagePage;
import app.activeorder.SettingsScreen;
import app.news.NewsItem;
import app.util.StringUtils;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.alert.PendingAlert;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * The stack is a singly linked list from top down through BaseScreen.parent; a null top means it
 * is empty. Every screen taken off the stack gets deactivate().
 */
public class ScreenStack {
  /**
   * Set once by install under lock; stays null until then.
   */
  static volatile ScreenStack instance;
  static volatile Object lock = new Object();

  private final  Context     context;
  /**
   * Forwards service events to handleEvent; it receives nothing until attachService adds it to a
   * service.
   */
  EventListener   listener;
  BaseScreen top;

  /**
   * True from showProgress until resetProgress or a notifying screen change, so a second
   * showProgress first hides the indicator already shown.
   */
  boolean  progressShown = false;
  /**
   * Each id stays 0 until its request is sent; a newer request overwrites the id, so a late reply
   * to the older one matches no branch in handleEvent.
   */
  long     ordersRequestId = 0, paramsRequestId = 0, emailRequestId = 0, contactRequestId = 0;

  /**
   * Boxes code and checks it against ActionCodes.allowedActions, e.g. 5 is handled here and 4 is
   * not.
   */
  private boolean isAllowedAction(int code){
    return ActionCodes.allowedActions.contains(code);
  }


  /**
   * Picks the single starting screen: an ActiveOrderScreen for a live cached order,
   * PhoneActivationPage for a logged-out user in the new flow, or else MenuScreen.
   */
  private final void initTopScreen() {

    top = new MenuScreen(this, null);


    Vector<OrderInfo> orders = CacheManager.getInstance().getOrders(true);

    if (orders != null) {
      // Runs backwards so removeElementAt only shifts elements that were already visited.
      for (int i = orders.size() - 1; i >= 0; i--) {
        OrderInfo orderInfo = orders.elementAt(i);
        // A finished order is dropped unless it is both active and Running; unfinished orders
        // always stay.
        if (orderInfo.isFinished()
            && (!orderInfo.isActive() || orderInfo.getStatus() != OrderStatus.Running)) {
          orders.removeElementAt(i);
        }
      }
    }

    if (orders != null) {
      if (orders.size() != 0) {
        // With several live orders the new flow opens the first one and the old flow opens the
        // last.
        if (AppSettings.newOrderFlow) {
          top = new ActiveOrderScreen(this, null, (Order) orders.elementAt(0));
        } else {
          top = new ActiveOrderScreen(this, null, (Order) orders.lastElement());
        }
      }
      else if (AppSettings.newOrderFlow && !UserSession.getInstance().isLoggedIn()) {
        top = new PhoneActivationPage(this, null);
      }
      else {
        top = new MenuScreen(this, null);
      }
    }
    else {
      if (AppSettings.newOrderFlow && !UserSession.getInstance().isLoggedIn()) {
        top = new PhoneActivationPage(this, null);
      }
      else {
        top = new MenuScreen(this, null);
      }
    }
  }

  private void notifyTopChanged(BaseScreen oldTop, BaseScreen newTop) {
    onScreenChanged(oldTop, newTop, true);
  }

  /**
   * resetProgress false keeps the current progress indicator; AppEvent(42) is sent on every
   * change.
   */
  private void onScreenChanged(BaseScreen oldTop, BaseScreen newTop, boolean resetProgress) {
    if (resetProgress) {
      progressShown = false;
      MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
    }
    MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(42));

    // Stops the driver info task when a MenuScreen is entered or left, unless the new top is a
    // SelectionScreen or either side is a ServiceDeskMessagePage; PhoneActivationPage to
    // MenuScreen stops it in any case.
    if ((oldTop instanceof MenuScreen || newTop instanceof MenuScreen)
        && (!(newTop instanceof SelectionScreen)
                && !(oldTop instanceof ServiceDeskMessagePage)
                && !(newTop instanceof ServiceDeskMessagePage)
                || (oldTop instanceof PhoneActivationPage
                && newTop instanceof MenuScreen)))
      MaximaClientServiceProxy.getInstance().stopDriverInfoTask();
  }

  // brings the screen of the given class to the top of the stack
  private void bringToTop(Class<?> cls) {
    // Precondition: a screen of cls is on the stack; with none, findScreen returns null and the
    // walk dereferences it. Afterwards that screen lies over the old top, and the screens that
    // were above it lie below it.
    dropLightScreens();
    BaseScreen scr = findScreen(cls);
    BaseScreen prev = top, next;
    // Finds the screen just above scr and splices scr out. Example: A(top), B, C with scr C: prev
    // B has parent C, so B.parent becomes null and C.parent becomes A, giving C, A, B.
    if (prev != scr)
      while (prev != null) {
        next = prev.parent;
        if (next == scr) {
          prev.parent = scr.parent;
          scr.parent = top;
          break;
        }
        prev = next;
      }
    next = top;
    top = scr;
    // next now holds the old top, which is needed for the notification.
    notifyTopChanged(next, scr);
  }

  /**
   * refreshTop reloads the current top, so callers set top to screen before calling this.
   */
  private final void showScreen(BaseScreen screen) {
    dropLightScreens();
    screen.activate();
    screen.resubscribe();
    refreshTop();
  }

  // removes the screens in Light mode lying below the top screen
  private final void dropLightScreens() {
    BaseScreen prev = top;
    if (prev != null) {
      BaseScreen p = prev.parent;
      // After an unlink prev stays put and its new parent is checked, so consecutive Light screens
      // are all removed; the top itself is never checked.
      while (p != null) {
        if (p.getScreenMode() == ScreenState.Light) {
          prev.parent = p.parent;
          p.deactivate();
        }
        else prev = prev.parent;
        p = prev != null ? prev.parent : null;
      }
    }
  }

  private boolean hasScreen() {
    return top != null;
  }

  /**
   * Later calls with another Context leave the first instance in place.
   */
  public static void install(Context context) {
    synchronized (lock) {
      if (instance == null) {
        instance = new ScreenStack(context);
      }
    }
  }

  public static ScreenStack getInstance() {
    return instance;
  }

  /**
   * The constructor subscribes no screen; that happens in attachService.
   */
  public ScreenStack(Context context) {
    this.context = context;
    listener = new EventListener() {
        @Override
        public void onEvent(AppEvent packet) {
            handleEvent(packet);
      }
    };
    initTopScreen();
  }

  /**
   * Only codes 14 and 10 are handled; all other events are ignored.
   */
  private void handleEvent(AppEvent event) {
    switch (event.code) {
      case 14:
        // event.data must be a Vector whose first element is an Order.
        BaseScreen scr = findScreen(ActiveOrderScreen.class);
        Order order = (Order)((Vector)event.data).elementAt(0);
        // An existing ActiveOrderScreen is updated only for a related order; a finished order with
        // no such screen is ignored.
        if (scr != null) {
          ActiveOrderScreen screen = (ActiveOrderScreen)scr;
          if (OrderHelper.isRelated(screen.getOrder(), order))
            screen.setOrder(order);
        } else if (!order.isFinished()) {
          pushScreen(new ActiveOrderScreen(this, getTop(), order));
        }
        break;
      case 10:
        // response to one of the requests sent from here, matched by its request id
        ReplyEvent npe  = (ReplyEvent)event;

        // Ids are tried in the order references, email, contact, orders. Each matched reply hides
        // progress, and on success returns before the error message below.
        if (npe.requestId == paramsRequestId) {
          resetProgress();
          if (!npe.failed) {
            final ReferralResponse m = ReferralResponse.fromObject(npe.data);
            if (!m.isFailed()) {
              ReferencesPage sp = new ReferencesPage(this, top, m.nickname, m.type, m.limit);
              if(!AppSettings.newOrderFlow) {
                sp.setInviteText(m.inviteText, m.inviteLink);
              }
              // notify is false because resetProgress has already hidden the indicator.
              getInstance().replaceTop(sp, false);
            } else {
              showMessage(m.getMessageText());
            }
            return;
          }
        } else if (npe.requestId == emailRequestId) {
          resetProgress();
          if (!npe.failed) {
            ProfileInfoResponse m = ProfileInfoResponse.fromObject(npe.data);
            if (!m.isFailed()) {
              UserSession.getInstance().setEmail(m.email, Boolean.TRUE);
              EventBus.post(new AppEvent(26));
            } else {
              showMessage(m.getMessageText());
            }
            return;
          }
        } else if (npe.requestId == contactRequestId) {
          resetProgress();
          if (!npe.failed) {
            ProfileInfoResponse m = ProfileInfoResponse.fromObject(npe.data);
            if (!m.isFailed()) {
              UserSession.getInstance().setName(m.name);
              UserSession.getInstance().setSurname(m.surname);
              // Name and surname are saved together after both are set.
              UserSession.getInstance().save();
              EventBus.post(new AppEvent(26));
            } else {
              showMessage(m.getMessageText());
            }
            return;
          }
        } else if (npe.requestId != ordersRequestId) {
          // A reply whose id matches no pending request is dropped without a message.
          break;
        } else {
          resetProgress();
          if (!npe.failed) {
            final OrderHistoryResponse m = OrderHistoryResponse.wrap(npe.data);
            if (!m.isFailed()) {

              OrdersHistoryScreen screen = new OrdersHistoryScreen(this, top, m.orders);
              getInstance().replaceTop(screen, false);
            } else {
              showMessage(m.getMessageText());
            }
            return;
          }
        }
        // Reached only when a matched reply has failed set.
        showMessage(npe.errorMessage);
        break;
    }
  }

  /**
   * Starts at scr rather than at top and matches subclasses too; a null scr gives false.
   */
  final boolean containsScreen(BaseScreen scr, Class<?> cls) {
    while (scr != null) {
      if (cls.isInstance(scr)) {
        return true;
      }
      scr = scr.parent;
    }
    return false;
  }

  public void onMapCenterChanged(double lat, double lon) {
    // Submits the same packet as sendGeoLocation.
    MaximaClientServiceProxy.getInstance().submitPacket(new RequestEvent(2,
            new LatLon(lat, lon)));
  }

  public void requestCurrentLocation() {
        MaximaClientServiceProxy.getInstance().submitPacket(new RequestEvent(1));
  }

  /**
   * The top screen may consume back first; only if it does not is it popped. Returns false only
   * for a root screen other than OrdersHistoryScreen.
   */
  public boolean goBack() {
    BaseScreen prev = top;
    if (prev == null)
      return false;
    if (prev.onBack()) {
      refreshTop();
      return true;
    } else {
      prev = top;
      if (prev.parent != null) {
        // The popped screen gets deactivate(), and the new top is resubscribed before listeners are
        // told.
        prev.deactivate();
        prev = top;
        top  = prev.parent;
        top.resubscribe();
        notifyTopChanged(prev, top);
        refreshTop();
        return true;
      }
      // A root OrdersHistoryScreen is replaced by a fresh MenuScreen. Any other root screen returns
      // false, meaning nothing was popped.
      if (prev instanceof OrdersHistoryScreen) {
        // The history screen is the top with no parent, so removeAndShow empties the stack and
        // refills it with a MenuScreen.
        removeAndShow(prev);
        return true;
      }
    }
    return false;
  }

  public void refreshScreen() {
        // Requires a non-empty stack.
        top.onResume();
  }

  public void sendGeoLocation(double lat, double lon) {
    MaximaClientServiceProxy.getInstance().submitPacket(new RequestEvent(2,
            new LatLon(lat, lon)));
  }

  /**
   * Keeps at most one AboutScreen: an existing one is removed before the new one is put on top;
   * the listeners are notified before the screen is activated.
   */
  public void showAboutScreen(String url) {
    if (top instanceof AboutScreen)
      return;
    removeScreensOfClass(AboutScreen.class);
    BaseScreen prev = top;
    top = new AboutScreen(this, prev);
    if (!StringUtils.isEmpty(url))
        ((AboutScreen)top).setUrl(url);
    notifyTopChanged(prev, top);
    showScreen(top);
  }

  public void refreshTop() {
        reloadScreen(top);
    }

    /**
     * A null screen means the top; any other screen that is not the top is ignored.
     */
    public void reloadScreen(BaseScreen screen) {
        if(top != null && (top == screen || screen == null)) {
            top.reload();
        }
    }

  public void markNewsRead(NewsItem news) {
    MaximaClientServiceProxy.getInstance().updateNewsItem(news);
  }

  /**
   * When the top matches, only the top is popped and notified, which can leave top null. Otherwise
   * every matching screen below the top is unlinked and deactivated without a notification. An
   * empty stack is left unchanged.
   */
  public final void removeScreensOfClass(Class<?> cls) {
    if (cls.isInstance(top)) {
      BaseScreen prev = top;
      prev.deactivate();
      top = top.parent;
      notifyTopChanged(prev, top);
    } else {
      BaseScreen prev = top, p;
      if (prev != null) {
        p = prev.parent;
        while (p != null) {
          if (cls.isInstance(p)) {
            prev.parent = p.parent;
            p.deactivate();
          }
          else prev = prev.parent;
          p = prev != null ? prev.parent : null;
        }
      }
    }
  }

  /**
   * Acts only when screen was the top; an emptied stack gets a new activated MenuScreen, then
   * listeners are notified and the top is reloaded.
   */
  public void removeAndShow(BaseScreen screen) {
    BaseScreen prev = top;
    if (removeScreenInstance(screen)) {
      if (top == null) {
        top = new MenuScreen(this, null);
        top.activate();
        top.resubscribe();
      }
      notifyTopChanged(prev, top);
      refreshTop();
    }
  }

  /**
   * Same as removeAndShow but without reloading the new top.
   */
  public void removeScreen(BaseScreen screen) {
    BaseScreen prev = top;
    if (removeScreenInstance(screen)) {
      if (top == null) {
        top = new MenuScreen(this, null);
        top.activate();
        top.resubscribe();
      }
      notifyTopChanged(prev, top);
    }
  }

  /**
   * Walks from the top down, so each stacked screen is subscribed.
   */
  public void attachService(MaximaClientService service) {
    BaseScreen screen = top;
    while (screen != null) {
      // Every screen on the stack is subscribed to the service before the stack's own listener
      // is added.
      screen.subscribe(service);
      screen = screen.parent;
    }
    service.addListener(listener);
  }

  /**
   * Only the top pointer moves; page must already have the old top as its parent, which every
   * caller here passes to the constructor.
   */
  public void pushScreen(BaseScreen page) {
    BaseScreen prev = top;
    top = page;
    notifyTopChanged(prev, page);
    showScreen(page);
  }

  public void showStartScreen() {
    // Old screens are dropped without deactivate() and the activation page becomes the only screen.
    top = null;
    this.pushScreen(new PhoneActivationPage(this, null));
  }

  /**
   * The new screen's parent is the top read after MenuScreen removal.
   */
  public void showOrderScreen(Order order) {
    removeScreensOfClass(MenuScreen.class);
    pushScreen(new ActiveOrderScreen(this, top, order));
  }

  public void openOrderInfo(OrderKey key) {
    removeScreensOfClass(ActiveOrderScreen.class);
    Order o = (Order)CacheManager.getInstance().findOrder(key, true);
    pushScreen(new ActiveOrderScreen(this, top, o));
  }

  /**
   * Uses the singleton and getTop(), which give this stack and its top once install has run.
   */
  public final void showBankCards() {
    replaceTop(new CardManageScreen(getInstance(), getInstance().getTop()), true);
  }

  public void showPromoScreen() {
    replaceTop(new PromoScreen(this, top), true);
  }

  public void notifyStateChanged() {
    MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(39));
  }

  /**
   * The reply is matched in handleEvent and replaces the top with an OrdersHistoryScreen.
   */
  public void showOrdersHistory() {
    ordersRequestId = IdGenerator.nextLongId();
    showLoading(R.string.orders_history__loading);
    MaximaClientServiceProxy.getInstance().requestOrdersHistory(ordersRequestId);
  }

  /**
   * The reply opens a ReferencesPage, or shows the response's message on failure.
   */
  public void loadReferences() {
    paramsRequestId = IdGenerator.nextLongId();
    showLoading(R.string.references__loading_params);
    MaximaClientServiceProxy.getInstance().requestReferences(paramsRequestId);
  }

  /**
   * Does nothing without a service desk URL; any earlier service desk page is removed before the
   * new one is shown.
   */
  public void showServiceDesk() {
    if (StringUtils.isEmpty(AppSettings.serviceDeskUrl))
      return;
    BaseScreen screen = findScreen(ServiceDeskMessagePage.class);
    if (screen != null) {
      removeScreensOfClass(ServiceDeskMessagePage.class);
    }
    replaceTop(new ServiceDeskMessagePage(this, top), true);
  }

  /**
   * The old top is kept only if screen was built with it as parent. The screen is shown before
   * listeners hear of it, and notify chooses whether progress is hidden.
   */
  public final void replaceTop(BaseScreen screen, boolean notify) {
    BaseScreen prev = top;
    top = screen;
    showScreen(screen);
    onScreenChanged(prev, screen, notify);
  }

  public void showServiceDeskReplies(int account, Vector<PendingAlert> replies) {
    if (StringUtils.isEmpty(AppSettings.serviceDeskUrl))
      return;
    ServiceDeskMessagePage psm;
    BaseScreen sr = findScreen(ServiceDeskMessagePage.class);
    if (sr != null) {
      psm = (ServiceDeskMessagePage)sr;
      // A page without replies is replaced by a new one built with these replies; a page with
      // replies gets them appended instead.
      if (psm.getReplies() == null) {
        removeScreenInstance(psm);
      } else {
        psm.addReplies(account, replies);
        pushScreen(psm);
        return;
      }
      psm = new ServiceDeskMessagePage(this, getTop(), account, replies);
    } else {
      // With no page open, an empty or null list shows nothing.
      if (replies == null || replies.size() <= 0)
        return;
      psm = new ServiceDeskMessagePage(this, getTop(), account, replies);
    }
    replaceTop(psm, true);
  }

  public void showMessageRes(int id) {
    showMessage(context.getString(id));
  }

  public void showProgress() {
        showProgress("");
  }

  /**
   * Message text goes to the service as AppEvent code 9; showError uses code 2.
   */
  public void showMessage(String msg) {
    MaximaClientServiceProxy.getInstance().submitPacket(new
            AppEvent(9, msg));
  }

    public void showLoading(int resId) {
    this.showProgress(getContext().getString(resId));
    }

  /**
   * True only for codes in ActionCodes.allowedActions.
   */
  public boolean handlesAction(int action) {
    if (isAllowedAction(action))
      return true;
    hasScreen();
    return false;
  }

  /**
   * The hide packet goes first, so only the newest message is shown.
   */
  public void showProgress(final String msg) {
    if (progressShown)
      MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
    progressShown = true;
    MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(true, msg));
  }

  /**
   * Same pattern as showAboutScreen; an empty url uses the constructor without one.
   */
  public void showBecomeDriverScreen(String url) {
    if (top instanceof DriverSiteScreen)
      return;
    removeScreensOfClass(DriverSiteScreen.class);
    BaseScreen prev = top;
    top = StringUtils.isEmpty(url) ? new DriverSiteScreen(this, top) : new DriverSiteScreen(this, top, url);
    notifyTopChanged(prev, top);
    showScreen(top);
  }

  public final void restoreScreen() {
    // With an empty stack, code 3 finds no activation or order screen and pushes a MenuScreen with
    // no parent.
    if (!hasScreen()) {
      showScreen(3);
      return;
    }
    showScreen(top);
  }

  public void changeEmail(String email) {
    String n = UserSession.getInstance().getName();
    // Nothing is sent when both the stored name and the new value are empty.
    if (StringUtils.isEmpty(n) && StringUtils.isEmpty(email))
      return;
    // Compared ignoring case, so "Bob" to "bob" sends nothing. A null stored nickname is compared
    // as the text "null". email must be non-null when the stored nickname is not empty.
    if (("" + n).compareToIgnoreCase(email) == 0)
      return;
    // The reply is matched by this id and saves the email on success.
    emailRequestId = IdGenerator.nextLongId();
    showProgress();
    MaximaClientServiceProxy.getInstance().updateEmail(emailRequestId, email);
  }

  /**
   * Replaces any history and menu screens with a new MenuScreen at the address-list step, holding
   * the given address, entrance, comment and extra addresses. A null list of extra addresses gives
   * an empty list.
   */
  public void showAddressScreen(Address clientAddr, String entrance, String comment, Vector<Address> additional) {
    removeScreensOfClass(OrdersHistoryScreen.class);
    removeScreensOfClass(MenuScreen.class);
    CreateOrderPresenter ms = new MenuScreen(this, getTop());
    ms.setEntrance(entrance);

    ms.setCurrentAddress(ru.calbeto.maximaclient.app.Address.fromRecord(clientAddr));
    ms.setOrderComment(comment);

    Vector<ru.calbeto.maximaclient.app.Address> addresses = new Vector<ru.calbeto.maximaclient.app.Address>();
    if (additional != null) {
      for (Address addr: additional) {
        addresses.add(ru.calbeto.maximaclient.app.Address.fromRecord(addr));
      }
    }

    ms.setAdditionalAddresses(addresses);

    ms.setCurrentStep(OrderStep.AddrToList);

    // onResume runs on the prepared screen before it becomes the top.
    ms.onResume();
    replaceTop(ms, true);
  }

  /**
   * A field counts as changed when either value is non-empty and they differ ignoring case. Stored
   * "Ann" and "ann" is no change; stored null and "Bo" is a change. Both arguments must be
   * non-null, because each comparison runs before the emptiness flag is checked.
   */
  public void changeContacts(String nickname, String suname) {
    boolean nameChanged = false, surnameChanged = false;
    String n = UserSession.getInstance().getName();
    nameChanged = !StringUtils.isEmpty(n) || !StringUtils.isEmpty(nickname);
    nameChanged = ("" + n).compareToIgnoreCase(nickname) != 0 && nameChanged;
    n = UserSession.getInstance().getSurname();
    surnameChanged = !StringUtils.isEmpty(n) || !StringUtils.isEmpty(suname);
    surnameChanged = ("" + n).compareToIgnoreCase(suname) != 0 && surnameChanged;
    if (!nameChanged && !surnameChanged)
      return;
    // The reply is matched by this id, and the name and surname are saved on success.
    contactRequestId = IdGenerator.nextLongId();
    showProgress();
    MaximaClientServiceProxy.getInstance().updateUserName(contactRequestId, nickname, suname);
  }

  public void destroyScreens() {

    // Calls deactivate() on every screen but leaves top and the links in place.
    BaseScreen scr = top;
    while (scr != null) {
      scr.deactivate();
      scr = scr.parent;
    }
  }

  public void showErrorMessage(int resId) {
    showMessage(context.getString(resId));
  }

  public void showError(String msg) {
    MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(2, msg));
  }

  /**
   * Requires a non-empty stack; a top with another menu type is reloaded instead of receiving the
   * action.
   */
  public void updateScreen(int menuType, int action) {
    BaseScreen scr = top;

    if (scr.getMenuType() != menuType) {
      reloadScreen(scr);
    } else {
      scr.dispatchAction(action);
    }
  }

  /**
   * Codes 10, 2, 3, 5 and 7 build or reorder screens, then the top is shown; code 14 has no case
   * and only reshows the top. Other codes go to the top screen, which must exist.
   */
  public void showScreen(int action) {
    if ( isAllowedAction(action) )
    {

      switch (action) {
        case 10:
          // Menu screens are dropped first, so an ActiveOrderScreen found below can be brought up.
          removeScreensOfClass(MenuScreen.class);
          if (containsScreen(top, ActiveOrderScreen.class)) {
            bringToTop(ActiveOrderScreen.class);
          }
          break;
        case 2:
          // Only one activation flow at a time; the user gets a message instead of a second page.
          if (containsScreen(top, PhoneActivationPage.class)) {
            MaximaClientServiceProxy.getInstance()
                    .submitPacket(new AppEvent(9, context.getString(R.string.complite_register_process_first)));
            return;
          }
          BaseScreen prev = top;
          top = new PhoneActivationPage(this, prev);
          notifyTopChanged(prev, top);
          break;
        case 3:
          prev = top;
          // The early returns here skip the final showScreen(top).
          if (prev instanceof PhoneActivationPage || containsScreen(prev, PhoneActivationPage.class)) {
            showMessageRes(R.string.complite_register_process_first);
            return;
          }

          boolean makeMenu = true;
          if (top instanceof ActiveOrderScreen)
            return;
          // Any ActiveOrderScreen on the stack stops here; otherwise a new MenuScreen goes on top
          // of the old one.
          if (findScreen(ActiveOrderScreen.class) != null)
            return;
          if (containsScreen(top, ActiveOrderScreen.class)) {
            bringToTop(ActiveOrderScreen.class);
            makeMenu = false;
          }
          if (makeMenu) {
            prev = top;
            top = new MenuScreen(this, prev);
            notifyTopChanged(prev, top);
          }
          break;
        case 5:
          // Same pattern as case 7: nothing happens if already on top, otherwise an older one is
          // removed and a new one is put on top.
          if (top instanceof ProfileScreen)
            return;
          removeScreensOfClass(ProfileScreen.class);
          prev = top;
          top = new ProfileScreen(this, prev);
          notifyTopChanged(prev, top);
          break;
        case 7:
          if (top instanceof SettingsScreen)
            return;
          removeScreensOfClass(SettingsScreen.class);
          prev = top;
          top = new SettingsScreen(this, prev);
          notifyTopChanged(prev, top);
          break;
      }
      showScreen(top);
    }
    else {
      top.dispatchAction(action);
    }
  }

  public Context getContext() { return context; }

  public BaseScreen getTop() {
    return top;
  }

  public Vector<SavedAddress> getFavoriteAddresses() {
    return MaximaClientServiceProxy.getInstance().getFavoriteAddresses();
  }

  public final BaseScreen findScreen(Class<?> cls) {
    return findScreenOf(cls, null);
  }

  /**
   * Returns the topmost screen of cls, or null when none is on the stack.
   */
  public final BaseScreen findScreenOf(Class<?> cls, Object key) {
    BaseScreen screen = top;
    while (screen != null) {
      if (cls.isInstance(screen))
        return screen;
      screen = screen.parent;
    }
    return null;
  }

  /**
   * Unlike showProgress, this always sends the hide packet.
   */
  public void resetProgress() {
    progressShown = false;
    MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
  }

  // returns true only when the removed screen was the top one
  public boolean removeScreenInstance(BaseScreen screen) {

    BaseScreen prev = top;
    boolean done = false;
    if (screen == prev) {
      prev.deactivate();
      top = top.parent;
      done = true;
    }
    else {
      if (prev != null) {
        BaseScreen p = prev.parent;
        while (p != null) {
          // A screen below the top is unlinked and deactivated but done stays false, so
          // removeAndShow and removeScreen then neither notify nor reload; a screen not on the
          // stack is left alone.
          if (screen == p) {
            prev.parent = p.parent;
            p.deactivate();
            done = false;
            break;
          }
          prev = prev.parent;
          p = prev != null ? prev.parent : null;
        }
      }
    }
    return done;
  }

}
