/*
 * Holds one lazily created instance that forwards calls to the MaximaClientService attached
 * through setService, until shutdown detaches it. Each method checks the current reference,
 * delegates with the same arguments, and reports failures under a fixed code string. Methods that
 * return a value fall back to null, false, 0 or an empty Vector, so callers must treat those as
 * "not available". The proxy has no state of its own besides the service reference and the
 * singleton.
 */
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
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.rating.Rating;

/**
 * Process-wide facade over MaximaClientService. Every call is a no-op while no service is
 * attached. Exceptions are reported through ErrorReporter rather than thrown, except in
 * requestBonusHistory and requestServerCheck.
 */
public final class MaximaClientServiceProxy {
	/**
	 * The service field is package-private and not synchronized. setService and shutdown are its
	 * only writers shown here.
	 */
	MaximaClientService service;

	static MaximaClientServiceProxy instance;

	/**
	 * The constructor is package-private, so code outside this package can only reach the proxy
	 * through getInstance.
	 */
	MaximaClientServiceProxy() {}

	/**
	 * Synchronizing the method keeps two threads that race on the first call from creating two
	 * instances.
	 */
	public static final synchronized MaximaClientServiceProxy getInstance() {
		if (instance == null) {
			instance = new MaximaClientServiceProxy();
		}
		return instance;
	}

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

	/**
	 * Despite its name, sync forwards to stopDriverInfoTask, just like the stopDriverInfoTask
	 * method further down, but it reports under ERR32.
	 */
	public void sync() {
		try {
			if (service != null) {
				service.stopDriverInfoTask();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR32", e);
		}
	}

	/**
	 * The previous service is replaced without calling its shutdown, and passing null detaches it
	 * so every guarded call becomes a no-op.
	 */
	public void setService(MaximaClientService service) {

		this.service = service;
	}

	public void createOrder(long requestId, Order order, long organizationId) {
		try {
			if (service != null) {

				// The call is passed through unchanged, so requestId is whatever the caller chose
				// for matching the later response.
				service.createOrder(requestId, order, organizationId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR8", e);
		}
	}

	public void requestCancelReasons(long requestId, OrderKey orderKey) {
		try {
			if (service != null) {

				service.requestCancelReasons(requestId, orderKey);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR65", e);
		}
	}

	public void pauseLocationTracking() {
		try {
			if (service != null) {
				service.pauseLocationTracking();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR33", e);
		}
	}

	public void startConnection() {
		try {
			if (service != null) {
				service.startConnection();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38", e);
		}
	}

	public void restartLocationTracking() {
		try {
			if (service != null) {
				service.restartLocationTracking();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR67", e);
		}
	}

	public void startOrderTracker(OrderInfo order) {
		try {
			if (service != null) {
				service.startOrderTracker(order);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR23", e);
		}
	}

	public void refreshNow() {
		try {
			if (service != null) {
				service.refreshNow();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR82", e);
		}
	}

	public void addFavoriteAddress(int addressId, String shortName, String fullName, String kind, double latitude, double longitude, NameMode mode) {
		try {
			if (service != null) {
				service.addFavoriteAddress(addressId, shortName, fullName, kind, latitude, longitude, mode);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR22", e);
		}
	}

	/**
	 * This goes through service.requestUrl exactly like requestUrl below, and differs only in its
	 * report code, ERR30.
	 */
	public void requestFeed(long requestId, String url) {
		try {
			if (service != null) {
				service.requestUrl(requestId, url);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR30", e);
		}
	}

	public void startDriverInfoTask() {
		try {
			if (service != null) {
				service.startDriverInfoTask();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR31", e);
		}
	}

	/**
	 * A null result means either that no service is attached or that getState threw; callers
	 * cannot tell which.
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
	 * There is no null guard or catch, so calling this before setService, or after shutdown,
	 * throws NullPointerException to the caller.
	 */
	public void requestBonusHistory(long requestId) {

		service.requestBonusHistory(requestId);
	}

	public void removeListener(EventListener listener) {
		try {
			if (service != null) {
				service.removeListener(listener);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR61", e);
		}
	}

	/**
	 * The method returns true only when the listener was handed over without an exception. Callers
	 * can use false to retry once a service is attached.
	 */
	public boolean addListener(EventListener listener) {
		try {
			if (service != null) {
				service.addListener(listener);
				return true;
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR60", e);
		}
		return false;
	}

	/**
	 * A fresh empty Vector is returned on failure, so callers can iterate without a null check.
	 * Changes to it reach nothing.
	 */
	public Vector<Rating> getRatingOptions(int score) {
		try {
			if (service != null) {
				return service.getRatingOptions(score);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR37", e);
		}
		return new Vector<>();
	}

	public void requestClientInfo() {
		try {
			if (service != null) {
				service.requestClientInfo();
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

	public void requestTariffList(long requestId, long time) {
		try {
			if (service != null) {
				service.requestTariffList(requestId, time);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR11", e);
		}
	}

	public void sendInvite(long requestId, String phone) {
		try {
			if (service != null) {
				service.sendInvite(requestId, phone);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR70", e);
		}
	}

	public void onOrderCreated(Order order) {
		try {
			if (service != null) {
				service.onOrderCreated(order);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR13", e);
		}
	}

	/**
	 * Unlike getRatingOptions, this yields null when unavailable.
	 */
	public Vector<NewsItem> getNews() {
		try {
			if (service != null) {
				return service.getNews();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR48", e);
		}
		// A null result here covers both a missing service and an exception.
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

	public void sendOrderRating(OrderKey orderKey, float rating, List<Rating> options) {
		try {
			if (service != null) {
				service.sendOrderRating(orderKey, rating, options);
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


	/**
	 * This reports under ERR8, the same code as createOrder, so reports from these two calls share
	 * a tag.
	 */
	public void updateOrder(long requestId, Order order, long organizationId) {
		try {
			if (service != null) {
				service.updateOrder(requestId, order, organizationId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR8", e);
		}
	}

	public void requestCallback(long requestId, OrderKey orderKey) {
		try {
			if (service != null) {
				service.requestCallback(requestId, orderKey);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR83", e);
		}
	}

	/**
	 * The reference is cleared only after service.shutdown returns normally. If shutdown throws,
	 * the service stays attached, and a later call tries again.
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

	public void confirmMessages(String ids) {
		try {
			if (service != null) {

				service.confirmMessages(ids);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR81", e);
		}
	}

	public BillingInfo findBillingInfoFor(OrderKey entry) {
		try {
			if (service != null) {

				return service.findBillingInfoFor(entry);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR44", e);
		}

		return null;
	}

	/**
	 * The method returns 0 when there is no service or the call threw; otherwise it returns the
	 * value from service.requestAddress.
	 */
	public long requestAddress(LatLon location) {
		try {
			if (service != null) {
				return service.requestAddress(location);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR59", e);
		}
		// Callers comparing the returned value with response ids should not expect a real request
		// behind 0.
		return 0;
	}

	/**
	 * Unlike getRatingOptions, this returns null instead of an empty Vector.
	 */
	public Vector<SavedAddress> getFavoriteAddresses() {
		try {
			if (service != null) {
				return service.getFavoriteAddresses();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR21", e);
		}
		return null;
	}

	/**
	 * The delay is passed through as given, in milliseconds according to the parameter name.
	 */
	public void requestServiceDeskMessages(int delayMs) {
		try {
			if (service != null) {
				service.requestServiceDeskMessages(delayMs);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR45", e);
		}
	}

	public void requestCorporateOperations(long requestId, int accountId) {
		try {
			if (service != null) {
				service.requestCorporateOperations(requestId, accountId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.1", e);
		}
	}

	public void requestCorporateBalance(long requestId, int accountId) {
		try {
			if (service != null) {
				service.requestCorporateBalance(requestId, accountId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.0", e);
		}
	}

	public void requestCorporateTariffs(long requestId, CardRecord account, long time) {
		try {
			if (service != null) {
				service.requestCorporateTariffs(requestId, account, time);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.3", e);
		}
	}

	public void updateUserName(long requestId, String name, String surname) {
		try {
			if (service != null) {
				service.updateUserName(requestId, name, surname);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR88", e);
		}
	}

	public void requestBillingInfo(LatLon point) {
		try {
			if (service != null) {
				service.requestBillingInfo(point);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR62", e);
		}
	}

	/**
	 * The date range and the filter vectors are handed to the service unchanged. This shares
	 * ERR85.3 with requestCorporateTariffs.
	 */
	public void requestCorporateTrips(long requestId, int accountId, Calendar from, Calendar to, Vector<Integer> customers, Vector<Integer> passengers) {
		try {
			if (service != null) {
				service.requestCorporateTrips(requestId, accountId, from, to, customers, passengers);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.3", e);
		}
	}

	public void requestCorporateDetails(long requestId, int accountId, CorporateDetails details) {
		try {
			if (service != null) {
				service.requestCorporateDetails(requestId, accountId, details);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR85.2", e);
		}
	}

	public void requestUrl(long requestId, String url) {
		try {
			if (service != null) {
				service.requestUrl(requestId, url);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR3", e);
		}
	}

	public void pauseLocationIfPushMode() {
		try {
			if (service != null) {
				service.pauseLocationIfPushMode();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR41", e);
		}
	}

	public void updateEmail(long requestId, String email) {
		try {
			if (service != null) {
				service.updateEmail(requestId, email);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR87", e);
		}
	}

	public void resetSession() {
		try {
			if (service != null) {
				service.resetSession();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR42", e);
		}
	}

	public void requestOrderCost(long requestId, Order order, Vector<ItemRecord> services) {
		try {
			if (service != null) {
				service.requestOrderCost(requestId, order, services);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR7", e);
		}
	}

	public void requestTariffs(long requestId, BillingInfo billing, int tariffId) {
		try {
			if (service != null) {
				service.requestTariffs(requestId, billing, tariffId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR63", e);
		}
	}

	public void requestOrderDriver(long requestId, OrderKey orderKey) {
		try {
			if (service != null) {
				service.requestOrderDriver(requestId, orderKey);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR28", e);
		}
	}

	public void loadDriverPhotoAsync(long requestId, OrderKey orderKey, int driverId, long crc) {
		try {
			if (service != null) {
				service.loadDriverPhotoAsync(requestId, orderKey, driverId, crc);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38.2", e);
		}
	}

	public void requestDriverCallback(long requestId, OrderKey orderKey) {
		try {
			if (service != null) {
				service.requestDriverCallback(requestId, orderKey);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR29", e);
		}
	}

	public void requestOrderRoute(long requestId, OrderKey orderKey) {
		try {
			if (service != null) {
				service.requestOrderRoute(requestId, orderKey);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR67", e);
		}
	}

	/**
	 * Like findBillingInfoFor, this returns null both when nothing is found by the service and
	 * when no service is attached.
	 */
	public BillingInfo findBillingInfoForPoint(LatLon point) {
		try {
			if (service != null) {

				return service.findBillingInfoForPoint(point);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR44.1", e);
		}

		return null;
	}

	public void stopOrderTracker(OrderInfo order) {
		try {
			if (service != null) {
				service.stopOrderTracker(order);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR24", e);
		}
	}

	public void cancelOrderNow(OrderInfo orderInfo, CancelReason reason) {
		try {
			if (service != null) {
				service.cancelOrderNow(orderInfo, reason);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR25", e);
		}
	}

	/**
	 * Like requestBonusHistory, this has no null guard or catch, so a missing service or a failure
	 * in the service reaches the caller.
	 */
	public void requestServerCheck(long requestId, String serverKey) {
		service.requestServerCheck(requestId, serverKey);
	}

	public void requestRegistration(long requestId, String phone, String info, String name) {
		try {
			if (service != null) {
				service.requestRegistration(requestId, phone, info, name);
			}
		}
		catch(Exception e) {
			// This is the one report code in the class that does not follow the ERR prefix.
			ErrorReporter.e("err1_v2", e);
		}
	}

	public void stopDriverInfoTask() {
		try {
			if (service != null) {
				service.stopDriverInfoTask();
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR74", e);
		}
	}

	/**
	 * This reports under ERR38, the same code as startConnection.
	 */
	public void requestAuth(long requestId, String guid, String code, String promo) {
		try {
			if (service != null) {
				service.requestAuth(requestId, guid, code, promo);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR38", e);
		}
	}

	public void requestReferences(long requestId) {
		try {
			if (service != null) {
				service.requestReferences(requestId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR80", e);
		}
	}

	public void updateNewsItem(NewsItem item) {
		try {
			if (service != null) {
				service.updateNewsItem(item);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR49", e);
		}
	}

	public void requestOrdersHistory(long requestId) {
		try {
			if (service != null) {
				service.requestOrdersHistory(requestId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR86", e);
		}
	}

	/**
	 * This shares ERR49 with updateNewsItem.
	 */
	public void requestNews(long requestId) {
		try {
			if (service != null) {
				service.requestNews(requestId);
			}
		}
		catch(Exception e) {
			ErrorReporter.e("ERR49", e);
		}
	}
}
