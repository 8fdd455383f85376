/*
 * Corporate account screen for one CardRecord: activation requests the balance, and
 * reloadOperations, reloadTrips and requestReport fetch the operations list, the customer and
 * passenger lists, and the trip report. Each request stores a fresh IdGenerator id, and
 * handleMessage matches type 10 replies against those ids to choose a branch. A successful
 * balance, operations or customers reply stores its data, moves state and asks the host to reload
 * this screen; reload then submits the ShowScreenEvent for that state. The trip report instead
 * posts event 75 or 76 on the EventBus and leaves state alone.
 */
package app.activeorder;

import java.util.Calendar;
import java.util.Vector;

import app.api.response.BalanceResponse;
import app.api.response.CustomersResponse;
import app.api.response.OperationsResponse;
import app.api.response.TripListResponse;
import app.event.AppEvent;
import app.event.EventBus;
import app.event.ReplyEvent;
import app.event.ShowScreenEvent;
import app.nav.stack.ScreenState;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.corporate.OperationRecord;
import ru.calbeto.maximaclient.app.corporate.CorporateDetails;
import ru.calbeto.maximaclient.app.corporate.TripInfo;
import ru.calbeto.maximaclient.app.model.NamedRef;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

public final class ReportScreen extends BaseScreen
{
  ReportState state;
  CardRecord order;

  private Vector<OperationRecord> operations;
  Vector<NamedRef> customers;
  Vector<NamedRef> passengers;
  Vector<TripInfo> trips;
  Vector<Integer> tariffIds;
  Vector<Integer> serviceIds;

  /**
   * Report period; filled with today's bounds when the customer list arrives, unless the setters
   * supplied dates first.
   */
  Calendar fromDate;
  Calendar toDate;

  double balance = 0;
  /**
   * Id of the latest request of each kind. Sending a new request overwrites its id, so a late
   * reply to an older request matches none of these fields and falls through to the base handler.
   */
  long balanceRequestId = 0;
  long operationsRequestId = 0;
  long tripsRequestId = 0;
  long tripsReportRequestId = 0;

  public ReportScreen(ScreenStack host, BaseScreen parent, CardRecord order)
  {
    super(host, parent);
    this.screenMode = ScreenState.Light;
    this.order = order;
    state = ReportState.Loading;
  }

  /**
   * Asks for corporate details with CorporateDetails.init; the reply is parsed as
   * CustomersResponse and fills the customer and passenger lists before the trips view opens. The
   * progress shown here is reset by the reply branch.
   */
  private void requestTrips() {
    host.showProgress();
    tripsRequestId = IdGenerator.nextLongId();
    MaximaClientServiceProxy.getInstance().requestCorporateDetails(tripsRequestId, order.id, CorporateDetails.init);
  }

  public void reloadOperations() { requestOperations();}
  public void reloadTrips() { requestTrips(); }
  public Vector<NamedRef> getCustomers() { return customers; }
  public Vector<NamedRef> getPassengers() { return passengers; }
  public Vector<Integer> getTariffIds() { return tariffIds; }
  public Vector<Integer> getServiceIds() { return serviceIds; }
  public Calendar getFromDate() { return fromDate; }
  public Calendar getToDate() { return toDate; }
  public void setTariffIds(Vector<Integer> value) { tariffIds = value; }
  public void setServiceIds(Vector<Integer> value) { serviceIds = value; }
  public void setFromDate(Calendar value) { fromDate = value; }
  public void setToDate(Calendar value) { toDate = value; }
  public Vector<TripInfo> getTrips() { return trips; }

  @Override
  public int getMenuType() {
    return 8;
  }

  @Override
  protected void handleMessage(AppEvent event)
  {
    // Only type 10 events are cast to ReplyEvent; other types go straight to the base handler.
    if (event.code == 10)
    {
      ReplyEvent message = (ReplyEvent)event;

      // Balance reply: each retryable error resends at once through requestDetails; any other
      // failure removes this screen from the host and shows the message.
      if (balanceRequestId == message.requestId)
      {
        if (message.failed)
        {
          if (ServerApi2.isRetryableError(message.errorMessage))
          {
              requestDetails();
              return;
          }

          host.removeAndShow(this);
          host.showMessage(message.errorMessage);
        }
        else
        {
          // A delivered reply that carries an error is treated like a failure, with the server's
          // message text shown.
          BalanceResponse data = BalanceResponse.wrap(message.data);

          if (data.hasError())
          {
            host.removeAndShow(this);
            host.showMessage(data.getMessageText());
            return;
          }
          else
          {
            // Only a successful balance moves the screen out of Loading, into Main.
            balance = data.getBalance();
            state = ReportState.Main;
            host.reloadScreen(this);
          }
        }

        return;
      }

      else if (operationsRequestId == message.requestId)
      {
        // Operations reply: failures only clear progress and show the message, keeping the screen
        // on the stack, unlike the balance branch.
        if (message.failed)
        {
          if (ServerApi2.isRetryableError(message.errorMessage))
          {
              requestOperations();
              return;
          }

          host.resetProgress();
          host.showMessage(message.errorMessage);
        }
        else
        {
          OperationsResponse data = OperationsResponse.wrap(message.data);

          if (data.hasError())
          {
            host.resetProgress();
            host.showMessage(data.getMessageText());
            return;
          }
          else
          {
            host.resetProgress();
            operations = data.getOperations();
            state = ReportState.Report_LastBalanceOperations;
            host.reloadScreen(this);
          }
        }

        return;
      }

      else if (tripsRequestId == message.requestId)
      {
        if (message.failed)
        {
          if (ServerApi2.isRetryableError(message.errorMessage))
          {
              requestTrips();
              return;
          }

          host.resetProgress();
          host.showMessage(message.errorMessage);
        } else {
          CustomersResponse data = CustomersResponse.fromObject(message.data);

          if (data.hasError())
          {
            host.resetProgress();
            host.showMessage(data.getMessageText());
            return;
          }
          else
          {
            host.resetProgress();
            passengers = data.getPassengers();
            customers = data.getCustomers();

            // Default period is the current day: for a list loaded at 14:30, fromDate becomes that
            // day's 00:00:00 and toDate its 23:59:59, in the default time zone.
            if (fromDate == null) {
              fromDate = Calendar.getInstance();
              fromDate.set(Calendar.HOUR_OF_DAY, 0);
              fromDate.set(Calendar.MINUTE, 0);
              fromDate.set(Calendar.SECOND, 0);
            }

            if (toDate == null) {
              toDate = Calendar.getInstance();
              toDate.set(Calendar.HOUR_OF_DAY, 23);
              toDate.set(Calendar.MINUTE, 59);
              toDate.set(Calendar.SECOND, 59);
            }

            // Filters are cleared on every customer list load, so earlier tariff or service
            // choices do not carry into the new trips view.
            tariffIds = null;
            serviceIds = null;
            state = ReportState.Report_Trips;
            host.reloadScreen(this);
          }
        }

        return;
      }

      else if (tripsReportRequestId == message.requestId)
      {
        // Trip report reply: no state change or screen reload happens here; listeners learn the
        // outcome from event 76 on failure or 75 on success, except when a retryable error
        // resends.
        if (message.failed)
        {
          if (ServerApi2.isRetryableError(message.errorMessage))
          {
              requestReport();
              return;
          }

          EventBus.post(new AppEvent(76));

          host.resetProgress();
          host.showMessage(message.errorMessage);
        }
        else
        {
          TripListResponse data = TripListResponse.fromObject(message.data);

          if (data.hasError())
          {
            host.resetProgress();
            host.showMessage(data.getMessageText());
            EventBus.post(new AppEvent(76));
            return;
          }
          else
          {
            host.resetProgress();
            trips = data.getTrips();
            EventBus.post(new AppEvent(75));
          }
        }

        return;
      }
    }

    // Events other than type 10, and replies matching no stored id, reach the base handler.
    super.handleMessage(event);
  }

  @Override
  public void onAction() {
    requestDetails();
  }

  /**
   * Both report views step back to Main and reload; Main and Loading defer to BaseScreen.onBack,
   * which returns false.
   */
  @Override
  public boolean onBack()
  {
    boolean processed = false;

    switch (state)
    {
      case Report_LastBalanceOperations:
      case Report_Trips:
        state = ReportState.Main;
        processed = true;
        break;
    }

    if (processed)
    {
      host.reloadScreen(this);
      return true;
    }
    else
      return super.onBack();
  }

  /**
   * Each ReportState submits its own ShowScreenEvent code, 46 through 49.
   */
  @Override
  public void reload() {
    if (state == ReportState.Loading)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(46));
    else if (state == ReportState.Main)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(47));
    else if (state == ReportState.Report_Trips)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(48));
    else if (state == ReportState.Report_LastBalanceOperations)
      MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(49));
  }

  public double getBalance() {
    return balance;
  }

  public String getOrderTitle() {
    return order.getTitle();
  }

  public Vector<OperationRecord> getOperations() {
    return operations;
  }

  /**
   * True once both dates are set, which holds after a successful customer list reply unless a
   * setter later stores null.
   */
  public boolean hasPeriod() {
    return fromDate != null && toDate != null;
  }

  /**
   * Sends the current period and filters as they stand, including null tariff or service ids.
   */
  public void requestReport() {
    tripsReportRequestId = IdGenerator.nextLongId();
    MaximaClientServiceProxy.getInstance().requestCorporateTrips(tripsReportRequestId, order.id, fromDate, toDate, tariffIds, serviceIds);
  }

  void requestOperations() {
    host.showProgress();
    operationsRequestId = IdGenerator.nextLongId();
    MaximaClientServiceProxy.getInstance().requestCorporateOperations(operationsRequestId, order.id);
  }

  /**
   * Fetches the balance; called from onAction and from every retryable balance failure, without
   * showing progress.
   */
  void requestDetails() {
    balanceRequestId = IdGenerator.nextLongId();
    MaximaClientServiceProxy.getInstance().requestCorporateBalance(balanceRequestId, order.id);
  }

}
