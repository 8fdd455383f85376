/*
 * Parses a server notification about one order into its state transition, its removal flag, an
 * optional embedded order and crew, and a service custom-price message. The order key comes from
 * the embedded order, or OrderKey.EMPTY when there is none. Crew data is read only when has_extra
 * is true, and the service section only when AppSettings enables services.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.CrewInfo;

public class OrderUpdate {
	public OrderKey orderKey;
	public boolean changedOrder = false;
	public int newState = 0;
	public int oldState = 0;
	/**
	 * Package-private; other code reads it through isRemoved.
	 */
	boolean removed;
	public Order order = null;
	public CrewInfo crew = null;
	public boolean hasService;
	public String customPriceMessage;
	public int customPriceOperationId;

	public static OrderUpdate fromJson(JSONObject json) throws JSONException {
		// An integer "id" field is required: getInt throws JSONException when it is absent.
		json.getInt("id");
		boolean removed = json.has("is_removed") ? json.getBoolean("is_removed") : false;
		long hash = json.has("hash") ? json.getLong("hash") : 0;
		// is_changed_order, old_state and new_state are required, and any of them missing aborts
		// parsing with JSONException.
		boolean changedOrder = json.getBoolean("is_changed_order");
		int oldState = json.getInt("old_state");
		int newState = json.getInt("new_state");

		boolean extra = false;
		if (json.has("has_extra"))	extra = json.getBoolean("has_extra");
		Order order = json.has("order") ? Order.fromJson(json.getJSONObject("order")) : null;
		// crew_info is ignored unless has_extra is true, even if the key is present.
		CrewInfo crew = extra && json.has("crew_info") ? CrewInfo.fromJson(json.getJSONObject("crew_info")) : null;
		String queuePos = json.has("queue_position") ? json.getString("queue_position") : "";

		// Without the "order" object the key stays empty.
		OrderUpdate u = new OrderUpdate(hash, order, changedOrder, oldState, newState, removed, extra, queuePos);
		u.crew = crew;
		// customPriceMessage and customPriceOperationId keep their defaults (null and 0) when
		// custom_price or its keys are absent.
		if (AppSettings.isServiceEnabled() && json.has("service")) {
			u.hasService = true;
			JSONObject service = json.getJSONObject("service");
			if (service.has("custom_price")) {
				JSONObject customPrice = service.getJSONObject("custom_price");
				if (customPrice.has("msg")) u.customPriceMessage = customPrice.getString("msg");
				if (customPrice.has("id_operation")) u.customPriceOperationId = customPrice.getInt("id_operation");
			}
		}
		return u;
	}

	public OrderUpdate(long hash, Order order, boolean changedOrder, int oldState, int newState,
					boolean removed, boolean hasExtra, String queuePos) {
		this(order != null ? order.getKey() : OrderKey.EMPTY, hash);
		this.changedOrder = changedOrder;
		this.oldState = oldState;
		this.newState = newState;
		this.removed = removed;
		this.order = order;
	}

	public OrderUpdate(OrderKey key, long hash) {
		this.orderKey = key;
	}

	public boolean isRemoved() {
		return removed;
	}
}
