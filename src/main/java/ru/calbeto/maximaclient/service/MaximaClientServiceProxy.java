package ru.calbeto.maximaclient.service;

import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import app.ui.adapter.SavedAddress;
import app.event.AppEvent;
import app.event.EventListener;
import app.news.NewsItem;
import app.util.ErrorReporter;

import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.cards.CardRecord;
import ru.calbeto.maximaclient.app.corporate.CorporateDetails;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.rating.Rating;

/**
 * Process-wide facade over MaximaClientService. Every call is a no-op while no service is
 * attached. Exceptions are reported through ErrorReporter rather than thrown, except in removeItem
 * and sendMessage.
 */
public final class MaximaClientServiceProxy {
	/**
	 * Null until setService, and again after a successful shutdown. Each forward checks it first.
	 */
	MaximaClientService service;

	static MaximaClientServiceProxy instance;

	/**
	 * Package-private; other code reaches the single instance through getInstance.
	 */
	MaximaClientServiceProxy() {}

	/**
	 * Created lazily. Synchronized so that concurrent first calls share one instance.
	 */
	public static final synchronized MaximaClientServiceProxy getInstance() {
		if (instance == null) {
			instance = new MaximaClientServiceProxy();
		}
		return instance;
	}

	/**
	 * Pattern for every void forward below: it quietly skips the call without a service and
	 * reports a failure under the error code shown, rather than propagating it.
	 */
	public void startUpdates() {
		try {
			if (service != null) {
				service.startUpdates();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR34", e);
		}
	}

	public void stopUpdates() {
		try {
			if (service != null) {
				service.stopUpdates();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR43", e);
		}
	}

	public void sync() {
		try {
			if (service != null) {
				service.sync();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR32", e);
		}
	}

	/**
	 * Only replaces the reference. A previously attached service is not shut down here; passing
	 * null detaches without shutdown.
	 */
	public void setService(MaximaClientService service) {

		this.service = service;
	}

	/**
	 * Same guard and reporting as the other forwards.
	 */
	public void reportStatus(long timeout, Order _order, long _start_ts) {
		try {
			if (service != null) {

				service.reportStatus(timeout, _order, _start_ts);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR8", e);
		}
	}

	public void storeItem(long timeout, OrderKey entry) {
		try {
			if (service != null) {

				service.storeItem(timeout, entry);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR65", e);
		}
	}

	public void disconnect() {
		try {
			if (service != null) {
				service.disconnect();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR33", e);
		}
	}

	public void pauseService() {
		try {
			if (service != null) {
				service.pauseService();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38", e);
		}
	}

	public void reconnect() {
		try {
			if (service != null) {
				service.reconnect();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR67", e);
		}
	}

	public void handleEvent(OrderInfo _event) {
		try {
			if (service != null) {
				service.handleEvent(_event);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR23", e);
		}
	}

	public void flush() {
		try {
			if (service != null) {
				service.flush();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR82", e);
		}
	}

	public void sendLocation(int _id, String _name, String _rep, String street, double latitude, double longitude, NameMode mode) {
		try {
			if (service != null) {
				service.sendLocation(_id, _name, _rep, street, latitude, longitude, mode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR22", e);
		}
	}

	public void updateStatus(long timeout, String status) {
		try {
			if (service != null) {
				service.updateStatus(timeout, status);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR30", e);
		}
	}

	public void refreshState() {
		try {
			if (service != null) {
				service.refreshState();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR31", e);
		}
	}

	/**
	 * Null when no service is attached or the call throws, so callers must handle null.
	 */
	public ServiceState getState() {
		try {
			if (service != null) {
				return service.getState();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR39", e);
		}
		return null;
	}


	/**
	 * Precondition: a service must be attached. There is no guard or catch, so failures reach the
	 * caller.
	 */
	public void removeItem(long timeout) {

		service.removeItem(timeout);
	}

	public void processCommand(EventListener event) {
		try {
			if (service != null) {
				service.processCommand(event);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR61", e);
		}
	}

	/**
	 * True only means the call reached the service without throwing. False means there is no
	 * service or the call threw.
	 */
	public boolean trySend(EventListener event) {
		try {
			if (service != null) {
				service.trySend(event);
				return true;
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR60", e);
		}
		return false;
	}

	/**
	 * Yields an empty vector instead of null when unavailable, so callers can iterate directly.
	 */
	public Vector<Rating> getChatMessages(int orderId) {
		try {
			if (service != null) {
				return service.getChatMessages(orderId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR37", e);
		}
		return new Vector<>();
	}

	public void cancelAll() {
		try {
			if (service != null) {
				service.cancelAll();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR84", e);
		}
	}

	public void submitPacket(AppEvent packet) {
		try {
			if (service != null) {
				service.submitPacket(packet);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR16", e);
		}
	}

	public void setPeriod(long timeoutMs, long activationAt) {
		try {
			if (service != null) {
				service.setPeriod(timeoutMs, activationAt);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR11", e);
		}
	}

	public void renameItem(long orderId, String title) {
		try {
			if (service != null) {
				service.renameItem(orderId, title);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR70", e);
		}
	}

	public void registerListener(Order tripRecord) {
		try {
			if (service != null) {
				service.registerListener(tripRecord);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR13", e);
		}
	}

	/**
	 * Unlike getChatMessages, this yields null when unavailable.
	 */
	public Vector<NewsItem> getList() {
		try {
			if (service != null) {
				return service.getList();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR48", e);
		}
		return null;
	}

	public void launchActivity(Class<?> activity, Bundle tripIds) {
		try {
			if (service != null) {
				service.launchActivity(activity, tripIds);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR14", e);
		}
	}

	public void updateRoute(OrderKey key, float distance, List<Rating> route) {
		try {
			if (service != null) {
				service.updateRoute(key, distance, route);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR36", e);
		}
	}

	public void setCallbackHandler(Handler handler, boolean enabled) {
		try {
			if (service != null) {
				service.setCallbackHandler(handler, enabled);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR10", e);
		}
	}


	public void logEvent(long orderId, Order status, long timestamp) {
		try {
			if (service != null) {
				service.logEvent(orderId, status, timestamp);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR8", e);
		}
	}

	public void selectOrder(long requestId, OrderKey key) {
		try {
			if (service != null) {
				service.selectOrder(requestId, key);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR83", e);
		}
	}

	/**
	 * The reference is cleared only after shutdown returns normally. If shutdown throws, service
	 * stays set and later calls still forward to it.
	 */
	public void shutdown() {
		try {
			if (service != null) {
				service.shutdown();
				service = null;
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR6", e);
		}
	}

	public void setToken(String _fcm_token) {
		try {
			if (service != null) {

				service.setToken(_fcm_token);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR81", e);
		}
	}

	/**
	 * Null when no service is attached or the lookup throws.
	 */
	public BillingInfo findEntry(OrderKey entry) {
		try {
			if (service != null) {

				return service.findEntry(entry);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR44", e);
		}

		return null;
	}

	/**
	 * Returns 0 when no service is attached or the call throws. Callers cannot tell this from a
	 * real result of 0.
	 */
	public long queueRequest(GeoPoint2 address) {
		try {
			if (service != null) {
				return service.queueRequest(address);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR59", e);
		}
		return 0;
	}

	/**
	 * Null, not an empty vector, when unavailable.
	 */
	public Vector<SavedAddress> getHistory() {
		try {
			if (service != null) {
				return service.getHistory();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR21", e);
		}
		return null;
	}

	public void setInterval(int delayMs) {
		try {
			if (service != null) {
				service.setInterval(delayMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR45", e);
		}
	}

	public void setStatusCode(long orderId, int statusCode) {
		try {
			if (service != null) {
				service.setStatusCode(orderId, statusCode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.1", e);
		}
	}

	public void resetStatusCode(long orderId, int statusCode) {
		try {
			if (service != null) {
				service.resetStatusCode(orderId, statusCode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.0", e);
		}
	}

	public void scheduleEvent(long orderId, CardRecord card, long statusCode) {
		try {
			if (service != null) {
				service.scheduleEvent(orderId, card, statusCode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.3", e);
		}
	}

	public void recordVisit(long orderId, String hostname, String middleware) {
		try {
			if (service != null) {
				service.recordVisit(orderId, hostname, middleware);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR88", e);
		}
	}

	public void handleRequest(GeoPoint2 address) {
		try {
			if (service != null) {
				service.handleRequest(address);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR62", e);
		}
	}

	public void scheduleRange(long orderId, int statusCode, Calendar timeoutMs, Calendar activationAt, Vector<Integer> filterState, Vector<Integer> filterSource) {
		try {
			if (service != null) {
				service.scheduleRange(orderId, statusCode, timeoutMs, activationAt, filterState, filterSource);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.3", e);
		}
	}

	public void applyFilter(long orderId, int statusCode, CorporateDetails timeoutMs) {
		try {
			if (service != null) {
				service.applyFilter(orderId, statusCode, timeoutMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.2", e);
		}
	}

	public void updateComment(long timeoutMs, String comment) {
		try {
			if (service != null) {
				service.updateComment(timeoutMs, comment);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR3", e);
		}
	}

	public void stopTracking() {
		try {
			if (service != null) {
				service.stopTracking();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR41", e);
		}
	}

	public void setNote(long storeId, String note) {
		try {
			if (service != null) {
				service.setNote(storeId, note);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR87", e);
		}
	}

	public void clearSession() {
		try {
			if (service != null) {
				service.clearSession();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR42", e);
		}
	}

	public void sendBatch(long orderId, Order status, Vector<ItemRecord> items) {
		try {
			if (service != null) {
				service.sendBatch(orderId, status, items);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR7", e);
		}
	}

	public void updateStatusCode(long orderId, BillingInfo point, int statusCode) {
		try {
			if (service != null) {
				service.updateStatusCode(orderId, point, statusCode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR63", e);
		}
	}

	public void addItem(long orderId, OrderKey localId) {
		try {
			if (service != null) {
				service.addItem(orderId, localId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR28", e);
		}
	}

	public void updateEntry(long reportId, OrderKey entry, int maxId, long localId) {
		try {
			if (service != null) {
				service.updateEntry(reportId, entry, maxId, localId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38.2", e);
		}
	}

	public void updateItem(long timeoutMs, OrderKey localId) {
		try {
			if (service != null) {
				service.updateItem(timeoutMs, localId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR29", e);
		}
	}

	public void refreshOrder(long requestId, OrderKey key) {
		try {
			if (service != null) {
				service.refreshOrder(requestId, key);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR67", e);
		}
	}

	/**
	 * Null when no service is attached or the lookup throws.
	 */
	public BillingInfo findItem(GeoPoint2 address) {
		try {
			if (service != null) {

				return service.findItem(address);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR44.1", e);
		}

		return null;
	}

	public void handleIncoming(OrderInfo status) {
		try {
			if (service != null) {
				service.handleIncoming(status);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR24", e);
		}
	}

	public void handleResponse(OrderInfo status, CancelReason reason) {
		try {
			if (service != null) {
				service.handleResponse(status, reason);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR25", e);
		}
	}

	/**
	 * Precondition: a service must be attached. There is no guard or catch, so failures reach the
	 * caller.
	 */
	public void sendMessage(long timeoutMs, String message) {
		service.sendMessage(timeoutMs, message);
	}

	public void saveRecord(long timeoutMs, String body, String title, String icon) {
		try {
			if (service != null) {
				service.saveRecord(timeoutMs, body, title, icon);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("err1_v2", e);
		}
	}

	public void clearAll() {
		try {
			if (service != null) {
				service.clearAll();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR74", e);
		}
	}

	public void createRecord(long timeoutMs, String body, String title, String icon) {
		try {
			if (service != null) {
				service.createRecord(timeoutMs, body, title, icon);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38", e);
		}
	}

	public void markRead(long timeoutMs) {
		try {
			if (service != null) {
				service.markRead(timeoutMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR80", e);
		}
	}

	public void handleResult(NewsItem newsItem) {
		try {
			if (service != null) {
				service.handleResult(newsItem);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR49", e);
		}
	}

	public void resetRecord(long timeoutMs) {
		try {
			if (service != null) {
				service.resetRecord(timeoutMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR86", e);
		}
	}

	public void deleteRecord(long timeoutMs) {
		try {
			if (service != null) {
				service.deleteRecord(timeoutMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR49", e);
		}
	}
}
