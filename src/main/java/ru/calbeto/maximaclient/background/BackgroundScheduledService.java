/*
 * Runs one background polling pass: it picks a reachable server, fetches the user's orders through
 * encrypted POST requests, compares them with the cached orders, posts or cancels notifications,
 * pulls news messages and adjusts the polling interval. onHandleIntent drives the whole pass.
 * selectActiveServer must run first, because every later request reads the static
 * AppSettings.serverAddress it sets. Tracked orders live in the CacheManager cache and are also
 * mirrored in the "orders_notification_numbers" preference as '#'-terminated "key;sms;call"
 * entries. The static cancelNotificationsByNumber scans that string when a call is seen.
 * HttpClient.stop runs at the end of every pass that gets past the blocked check.
 */
package ru.calbeto.maximaclient.background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lib.common.client.api.ServerUrls;
import app.api.response.FeedResponse;
import app.api.response.MessageListResponse;
import app.api.response.OrganizationResponse;
import app.api.response.OrdersResponse;
import app.api.response.OrdersInfoResponse;
import lib.core.client.api.response.ResponseParser;
import app.order.ui.OrderStatus;
import app.net.HttpClient;
import app.news.NewsItem;
import core.client.app.config.CacheManager;
import lib.client.app.storage.NewsStore;
import common.CryptoHelper;
import app.util.StringUtils;
import common.log.Logger;
import core.client.util.notify.NotificationHelper;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.BillingInfo;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.ServerApi2;
import ru.calbeto.maximaclient.app.server.ServerEntry;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * As an IntentService, it handles queued intents one at a time on a worker thread, so the blocking
 * network calls below do not run on the main thread.
 */
public class BackgroundScheduledService extends IntentService {
	public BackgroundScheduledService() {
		super("BackgroundScheduledService");
	}

	/**
	 * A mutable snapshot of one cached order: its key, its status code from OrderHelper.stateCode,
	 * and its change stamp. onHandleIntent builds one per cached order and compares them with
	 * freshly fetched orders.
	 */
	static class OrderEntry {
		public OrderEntry() {
			ident = OrderKey.EMPTY;
			state = 0;
			stamp = 0;
		}

		public OrderEntry(OrderKey ident, int state, long stamp) {
			this.ident = ident;
			this.state = state;
			this.stamp = stamp;
		}

		@Override
		public String toString() {
			// An empty key yields an empty string; otherwise the result is "1;key;stamp;state",
			// for example "1;" + key + ";1700;3" for stamp 1700 and state 3.
			if (OrderKey.isEmpty(ident))
				return "";
			return String.format("%d;%s;%d;%d", 1, ident.toString(), stamp, state);
		}

		public OrderKey ident;
		public long state;
		public long stamp;
	}

	/**
	 * Second hop of a two-step lookup (server kinds 10 and 11). It joins the given address with
	 * the stored server path, GETs that URL and, only for a non-error reply, stores the normalized
	 * address named in the reply. It returns true only in that case, and network errors propagate
	 * as IOException.
	 */
	private boolean applyServerAddress(String address) throws IOException {
		String addr = ServerApi2.normalizeAddress(address);
		String serverPath = AppSettings.getPreference(this, AppSettings.serverPrefKey, "");
		String addrValidator = ServerUrls.buildUrl(addr, serverPath);
		ServerUrls.validate(addrValidator);
		String json = HttpClient.get(addrValidator);
		if (!StringUtils.isEmpty(json)) {
			ResponseParser placeResponse = new ResponseParser(json);
			if (!placeResponse.isError()) {
				AppSettings.serverAddress = ServerApi2.normalizeAddress(placeResponse.getServerAddress());
				return true;
			}
		}
		return false;
	}

	/**
	 * Collapses the orders to distinct (originId, destinationId) pairs, with the number forced to
	 * 0, so that one organization request is sent per pair. For example, orders (5,7,#101),
	 * (5,7,#102) and (5,8,#103) produce two requests. Each reply that parses without error
	 * replaces the billing entry with one stamped at the current time.
	 */
	private void refreshBillingInfo(Vector<OrderInfo> orders) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (orders == null || orders.size() <= 0)
			return;
		Vector<OrderKey> newOrders = new Vector<>();
		for (OrderInfo oi: orders) {
			OrderKey k = new OrderKey(oi.getKey().originId, oi.getKey().destinationId, 0);
			if (!newOrders.contains(k))
				newOrders.add(k);
		}
		if (newOrders.size() <= 0)
			return;
		for (OrderKey k: newOrders) {
			// The old entry is dropped before the request. If the reply is an error or the call
			// throws, the pair is left with no billing, and onHandleIntent then skips its orders.
			BillingRepository.getInstance().removeBilling(k.originId, k.destinationId);

			String opFetchBillingInfo = ServerApi2.getRequestPrefix() +
					"\nid_o=" + k.originId +
					"\nid_d=" + k.destinationId;
			String fetchBillingCrypted = CryptoHelper.getInstance().encrypt(opFetchBillingInfo, AppSettings.cryptoKey, AppSettings.cryptoIv);
			String urlPost = ServerUrls.orgUrl(AppSettings.serverAddress);
			String reply = HttpClient.post(true, urlPost, fetchBillingCrypted);
			String decoded = CryptoHelper.getInstance().decrypt(reply, AppSettings.cryptoKey, AppSettings.cryptoIv);
			OrganizationResponse billingInfo = OrganizationResponse.parse(decoded);
			if (billingInfo != null) {
				if (!billingInfo.isError()) {
					BillingInfo billing = new BillingInfo(billingInfo.originId, billingInfo.destinationId, billingInfo.address,
							billingInfo.location, billingInfo.radius, System.currentTimeMillis(), billingInfo.bonusFactor);
					billing.setSearchMode(billingInfo.searchMode);
					billing.setSearchMode(billingInfo.searchMode);
					billing.setAboutUrl(billingInfo.aboutUrl);
					BillingRepository.getInstance().addBilling(billing);
				}
			}

		}
	}

	/**
	 * Walks the configured server entries, starting from the stored "active_server_index", until
	 * one yields an address that answers the ping. Kind 0 reads the address from a place reply,
	 * kind 1 from a feed title, kind 2 uses the entry's address as is, and kinds 10 and 11 do the
	 * same as 0 and 1 but pass the result through applyServerAddress for a second lookup.
	 */
	private void selectActiveServer(SharedPreferences sp) {
		HttpClient.recreateClients();
		// The starting index is remembered so the loop can tell when advancing has come back to
		// where it began.
		int startIdx = sp.getInt("active_server_index", 0);
		boolean lookup = true;
		do {
			ServerEntry se = AppSettings.getActiveServer(this, sp);
			try {
				if (se != null) {
					switch (se.kind) {
					case 0: {
						String validator = se.address;
						ServerUrls.validate(validator);
						String json = HttpClient.get(validator);

						if (!StringUtils.isEmpty(json)) {
							ResponseParser placeResponse = new ResponseParser(json);
							if (!placeResponse.isError()) {
								AppSettings.serverAddress = ServerApi2.normalizeAddress(placeResponse.getServerAddress());
								lookup = false;
							}
						}
						break;
					}
					case 1: {
						String validator = se.address;
						ServerUrls.validate(validator);
						String json = HttpClient.get(validator);
						if (!StringUtils.isEmpty(json)) {
							FeedResponse feedResponse = new FeedResponse(json);
							if (!feedResponse.isError() && !StringUtils.isEmpty(feedResponse.title)) {
								AppSettings.serverAddress = ServerApi2.normalizeAddress(feedResponse.title);
								lookup = false;
							}
						}
						break;
					}
					case 2: {
						// Taken literally: no request is made and no normalization is applied;
						// only the ping below checks it.
						AppSettings.serverAddress = se.address;
						break;
					}
					case 10:
					{
						String validator = se.address;
						ServerUrls.validate(validator);
						String json = HttpClient.get(validator);

						if (!StringUtils.isEmpty(json)) {
							ResponseParser placeResponse = new ResponseParser(json);
							if (!placeResponse.isError() && !StringUtils.isEmpty(placeResponse.getServerAddress())) {
								lookup = !applyServerAddress(placeResponse.getServerAddress());
							}
						}
						break;
					}
					case 11:
					{
						String validator = se.address;
						ServerUrls.validate(validator);
						String json = HttpClient.get(validator);

						if (!StringUtils.isEmpty(json)) {
							FeedResponse feedResponse = new FeedResponse(json);
							if (!feedResponse.isError() && !StringUtils.isEmpty(feedResponse.title)) {
								lookup = !applyServerAddress(feedResponse.title);
							}
						}
						break;
					}
					}
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}

			// This check decides the loop whatever the switch set: a reachable address ends it.
			// Otherwise the address is cleared, so the caller sees it empty, and the index is
			// advanced. For example, with three entries and a start at 1, entries 1, 2 and 0 are
			// tried; after 0 fails the index is 1 again and the loop stops with no address.
			if (!StringUtils.isEmpty(AppSettings.serverAddress) && isServerAvailable(AppSettings.serverAddress))
				lookup = false;
			else {
				AppSettings.serverAddress = "";
				AppSettings.advanceActiveServer(this, sp);
				lookup = true;
				if (startIdx == sp.getInt("active_server_index", 0))
					// exhausted server list
					break;
			}
		} while (lookup);
	}

	/**
	 * Any non-empty ping reply counts as available; any exception counts as unavailable.
	 */
	private boolean isServerAvailable(String address) {
		try {
			String s = HttpClient.getUsingClient(true, ServerUrls.pingUrl(address));
			return !StringUtils.isEmpty(s);
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		}
	}

	private boolean isNewOrder(Vector<OrderEntry> orders, Order newOrder) {
		for (OrderEntry oOld: orders) {
			if (oOld.ident.sameAs(newOrder.getKey()))
				return false;
		}
		return true;
	}

	/**
	 * A known order counts as changed when its stored code maps to a different status or its stamp
	 * differs. An unknown order counts as changed only if it is open, so a new order that is
	 * already closed is neither cached nor notified.
	 */
	private boolean isOrderChanged(Vector<OrderEntry> orders, Order newOrder) {
		for (OrderEntry oOld: orders) {
			if (oOld.ident.sameAs(newOrder.getKey()))
				return OrderHelper.stateFromCode((int)oOld.state) != newOrder.status || oOld.stamp != newOrder.stamp;
		}
		return OrderHelper.isOpen(newOrder);
	}

	/**
	 * Finds the entry for key k, either at the very start or right after a '#', and replaces the
	 * text from its start up to its closing '#' with newValue. The trailing ';' in the search
	 * keeps key "3" from matching "34". The text from index1 on, including that '#', is kept. For
	 * example, in "12;1;0#34;0;1#" with key 34, index0 is 7 and index1 is 13.
	 */
	private String replaceNumberEntry(String numbers, OrderKey k, String newValue) {
		int index0 = 0;
		int index1 = 0;
		String id = k.toString();
		if (numbers.startsWith(id + ";")) {
			index1 = numbers.indexOf("#");
		} else {
			index0 = numbers.indexOf("#" + id + ";") + 1;
			// an order without an entry gets one at the end
			if (index0 == 0)
				return numbers + newValue;
			index1 = numbers.indexOf("#", index0);
		}
		// the last entry may have no closing separator
		if (index1 < 0)
			index1 = numbers.length();
		String sTmp = index0 > 0 ? numbers.substring(0, index0) : "";
		numbers = sTmp + newValue + numbers.substring(index1);
		return numbers;
	}

	/**
	 * Updates only the first matching entry; keys are expected to be unique in the list.
	 */
	private void updateEntry(Vector<OrderEntry> orders, Order no) {
		for (OrderEntry oOld: orders) {
			if (oOld.ident.sameAs(no.getKey())) {
				oOld.stamp  = no.stamp;
				oOld.state = OrderHelper.stateCode(no.status);
				break;
			}
		}
	}

	/**
	 * Static so that the call receiver can use it without the service. The cheap contains test
	 * skips the split when the number appears nowhere. Matching is by substring over the whole
	 * entry, so the number may appear in any field. Each matching entry cancels the notification
	 * whose id is that order's number. Empty pieces from adjacent '#' are skipped. Only
	 * NumberFormatException is caught here.
	 */
	public static void cancelNotificationsByNumber(Context context, String number) {
		try {
			if (!StringUtils.isEmpty(number)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String smsNumbers = sp.getString("orders_notification_numbers", "");
				if (AppSettings.isDebug(context))
					Logger.log("Cancel notifications by number " + number + " for " + smsNumbers);
				if (smsNumbers.contains(number)) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					String[] numberList = smsNumbers.split("#");
					if (numberList != null && numberList.length > 0) {
						for (String p: numberList) {
							if (!StringUtils.isEmpty(p)) {
								if (p.contains(number)) {
									OrderKey ident = OrderKey.parse(p.split(";")[0]);
									notificationManager.cancel(ident.number);
								}
							}
						}
					}
				}
			}
		} catch (NumberFormatException ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * The pass stops early, without touching orders, when the app is blocked or paused, when there
	 * is no user id or network, or when no server could be selected.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		NotificationManager notificationManager;
		try {
			if (AppSettings.isBlocked())
				return;
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		} catch (Exception ex) {
			Logger.logException(ex);
			return;
		}
		try {
			if (AppSettings.paused)
				return;

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

			UserSession.getInstance().load(this, sp);
			if (StringUtils.isEmpty(UserSession.getInstance().getUid()))
				return;

			if (! ServerApi2.isNetworkAvailable(this))
				return;

			try {
				selectActiveServer(sp);
			}
			catch (Exception ex) {
				Logger.logError(String.format(getString(R.string.error_message__open_servers_list), ex.getMessage()), ex);
				return;
			}

			Vector<Order> orders = new Vector<>();

			Vector<OrderInfo> newOrders = null;

			if (StringUtils.isEmpty(AppSettings.serverAddress))
				return;

			String opGetOrders = ServerApi2.getRequestPrefix();
			String getOrdersCrypted = CryptoHelper.getInstance().encrypt(opGetOrders, AppSettings.cryptoKey, AppSettings.cryptoIv);
			String apiUrl = ServerUrls.ordersUrl(AppSettings.serverAddress);
			String ordersReply = HttpClient.post(true, apiUrl, getOrdersCrypted);
			String ordersDecoded = CryptoHelper.getInstance().decrypt(ordersReply, AppSettings.cryptoKey, AppSettings.cryptoIv);
			OrdersResponse resp = OrdersResponse.parse(ordersDecoded);

			newOrders = resp.getOrders();
			// Billing must be refreshed before grouping, because in byOrderId mode each order's
			// server comes from its billing entry.
			if (AppSettings.byOrderId)
				refreshBillingInfo(newOrders);

			if (newOrders != null && newOrders.size() > 0) {
				// Groups order numbers by server so that each server gets a single order_id
				// request. For example, orders #101 and #102 on server A and #103 on server B give
				// "101,102" for A and "103" for B.
				HashMap<String, String> idList = new HashMap<>();
				for (int noIdx = 0; noIdx < newOrders.size(); noIdx++) {
					String keyServer;
					OrderInfo oi = newOrders.get(noIdx);
					if (AppSettings.byOrderId) {
						BillingInfo b = BillingRepository.getInstance().findBillingInfo(oi.getKey(), null);
						// An order whose pair has no billing is left out of this pass.
						if (b == null)
							continue;
						keyServer = b.serverKey;
					} else {
						keyServer = AppSettings.serverAddress;
					}
					if (!idList.containsKey(keyServer)) {
						idList.put(keyServer, oi.getKey().number + "");
					} else {
						String s = idList.get(keyServer);
						s += "," + oi.getKey().number;
						idList.put(keyServer, s);
					}
				}
				for (String key : idList.keySet()) {
					String s = idList.get(key);
					String opGetOrdersByIdsAPI2 = ServerApi2.getRequestPrefix() +
							"\norder_id=" + s;
					String getOrdersByIdsAPI2Crypted = CryptoHelper.getInstance().encrypt(opGetOrdersByIdsAPI2, AppSettings.cryptoKey, AppSettings.cryptoIv);
					String url = ServerUrls.ordersInfoUrl(key);
					String reply = HttpClient.post(true, url, getOrdersByIdsAPI2Crypted);
					String decodedd = CryptoHelper.getInstance().decrypt(reply, AppSettings.cryptoKey, AppSettings.cryptoIv);
					OrdersInfoResponse or2 = OrdersInfoResponse.wrap(decodedd);
					Vector<Order> ors = or2.getOrders();
					if (ors != null && ors.size() > 0) {
						for (Order o : ors)
							orders.add(o);
					}
				}
			}

			String orderNumbers = sp.getString("orders_notification_numbers", "");

			Vector<OrderInfo> current = CacheManager.getInstance().getOrders(true);
			Vector<OrderEntry> currentOrders = new Vector<>();

			if (current != null)
				for (OrderInfo o: current) {
					currentOrders.add(new OrderEntry(o.getKey(), OrderHelper.stateCode(o.getStatus()), o.stamp));
				}

			// No orders from a server that lists none: the tracked ones are lost.
			if (orders.size() > 0 || newOrders != null && newOrders.isEmpty()) {
				// For each fetched order that changed, the snapshot, the cache and the preference
				// string are updated or extended, and then a notification matching the new status
				// is shown or cancelled.
				for (Order no : orders) {
					if (isOrderChanged(currentOrders, no)) {
						OrderStatus newState = no.status;
						boolean noIsNew = isNewOrder(currentOrders, no);

						if (!noIsNew) {
							for (int i = 0; i < currentOrders.size(); i++) {
								if (currentOrders.elementAt(i).ident.sameAs(no.getKey())) {
									OrderEntry oOld = currentOrders.elementAt(i);
									oOld.state =  OrderHelper.stateCode(no.status);
									oOld.stamp = no.stamp;
								}
							}
							CacheManager.getInstance().updateOrder(no);
							orderNumbers = replaceNumberEntry(orderNumbers, no.getKey(), String.format("%s;%s;%s#", no.getKey().toString(), no.smsNotify, no.callNotify));
						} else {
							currentOrders.add(new OrderEntry(no.getKey(), OrderHelper.stateCode(no.status), no.stamp));
							orderNumbers += String.format("%s;%s;%s#", no.getKey().toString(), no.smsNotify, no.callNotify);
							CacheManager.getInstance().addOrder(no);
						}

						// An order that has a cost always gets the completed notification,
						// whatever its status; otherwise the status picks the notification.
						if (!no.hasCost()) {
							switch (newState) {
								case Leave:
									OrderHelper.notifyCrewLeft(this, notificationManager, no.getKey(), no.getCrew());
									break;
								case Wait:
									OrderHelper.notifyCrewWaiting(this, notificationManager, no.getKey(), no.getCrew());
									break;
								case Running:
									notificationManager.cancel(no.getKey().number);
									break;
								case Stop:
									notificationManager.cancel(no.getKey().number);
									break;
								case Canceled:
									OrderHelper.showCanceledNotification(this, notificationManager, no.getKey());
									break;
								case Complited:
									OrderHelper.notifyCompleted(this, notificationManager, no);
									break;
								case Created:
									notificationManager.cancel(no.getKey().number);
									break;
								default:
									break;
							}
						} else {
							OrderHelper.notifyCompleted(this, notificationManager, no);
						}
						updateEntry(currentOrders, no);
					}
				}

				// Iterates backwards because entries are removed while looping. Any tracked order
				// missing from the fetched details is dropped from the snapshot, the preference
				// string and the cache, and its notification is cancelled. An empty server list
				// therefore clears everything.
				for (int i = currentOrders.size() - 1; i >= 0; i--) {
					OrderEntry oOld = currentOrders.elementAt(i);
					boolean isLost = true;
					for (Order no : orders) {
						if (no.getKey().sameAs(oOld.ident)) {
							isLost = false;
							break;
						}
					}
					if (isLost) {
						currentOrders.removeElement(oOld);
						orderNumbers = replaceNumberEntry(orderNumbers, oOld.ident, "");
						CacheManager.getInstance().removeOrder(oOld.ident);
						notificationManager.cancel(oOld.ident.number);
					}
				}

				// commit writes synchronously, so the string is stored before the pass goes on to
				// the news request.
				sp.edit().putString("orders_notification_numbers", orderNumbers).commit();
			}

			NewsStore.getInstance().load(this);
			Vector<OrderKey> nis = NewsStore.getInstance().getOrderKeys();
			// Builds the msg_idents= parameter from the keys of news already stored, passing ';'
			// as the separator and the appended flag to appendSeparated.
			StringBuilder s = new StringBuilder();
			s.append("msg_idents=");
			if(nis != null) {
				boolean appended = false;
				for (OrderKey ni : nis) {
					appended = StringUtils.appendSeparated(s, ni.toString(), ";", appended);
				}
			}

			String urlMsgList = ServerUrls.newsUrl(AppSettings.serverAddress);
			String opGetMessageList = ServerApi2.getRequestPrefix() + s.toString();
			String getMessageListCrypted = CryptoHelper.getInstance().encrypt(opGetMessageList, AppSettings.cryptoKey, AppSettings.cryptoIv);
			String reply = HttpClient.post(false, urlMsgList, getMessageListCrypted);
			String decoded = CryptoHelper.getInstance().decrypt(reply, AppSettings.cryptoKey, AppSettings.cryptoIv);

			MessageListResponse messageListResponse = MessageListResponse.fromObject(decoded);

			if (!messageListResponse.isError()) {
				Vector<NewsItem> ms = messageListResponse.getMessages();
				if (ms != null && ms.size() > 0) {
					NewsStore.getInstance().save(ms);

					// Tapping a news notification opens the main activity; SINGLE_TOP reuses an
					// instance already on top instead of stacking a new one.
					Intent newsIntent = new Intent(this, MainActivityOsmNew.class);
					newsIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					newsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					newsIntent.setAction(Intent.ACTION_MAIN);
					for (NewsItem m : ms) {
						// Messages are all saved, but only those that allow push get a
						// notification, with the message id cast to int as its id.
						if (m.isAllowPush()) {
							NotificationHelper.show(this, notificationManager, newsIntent, (int)m.getId(), R.layout.notification_for_order,
									R.id.tvTitle, R.id.tvComment, m.getTitle(), m.getContent(), true, false);
						}
					}
				}
			}

			// Polls at interval 15 while any order is tracked and falls back to the default when
			// none is. Rescheduling happens only when the stored value is on the wrong side of 15.
			// For example, with a larger default, the first pass with an order stores 15 and
			// reschedules, and later passes see 15, which is not greater than 15, so they leave
			// the schedule alone.
			int intrv = 15;
			if (currentOrders.size() > 0) {
				if (sp.getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec) > intrv) {
					sp.edit().putInt("background_monitoring_interval_sec", intrv).commit();
					BackgroundMonitor bm = new BackgroundMonitor();
					bm.schedule(this, intrv);
				}
			} else {
				if (sp.getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec) <= intrv) {
					sp.edit().putInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec).commit();
					BackgroundMonitor bm = new BackgroundMonitor();
					bm.schedule(this, BackgroundMonitor.defaultIntervalSec);
				}
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		} finally {
			// Runs for the early returns inside this try too; the blocked check above returns
			// before this block is entered.
			HttpClient.stop();
		}
	}
}
