/*
 * Represents a taxi order with its route, timing, pricing, crew and bonus data, built on the
 * fields that OrderInfo provides. The JSON constructor reads a server object into these fields,
 * and fillJson writes them back under the same keys, so an order can be stored and restored.
 * toRequestBody builds a separate newline-separated key=value body from the route, time, phones
 * and payment flags. Route points are kept in the inherited route list: index 0 is the pickup, the
 * last index is the destination, and setFrom/setTo keep that layout. Date and time are held as
 * five separate ints, and getTimeInMillis turns them into a timestamp.
 */
package ru.calbeto.maximaclient.app.order;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.order.ui.OrderStatus;
import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.option.OrderOptionParser;

public class Order extends OrderInfo {
	public int serviceId = 0;
	public int carClassId = 0;
	public int tariffPlanId = 0;
	public int legalId = 0;
	public int tariffId = 0;
	public String tariff;
	public String smsNotify;
	public String callNotify;
	public String callbackPhone = "";
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public boolean isSpecifiedTime = false;
	public String comment;
	/**
	 * Private strings default to empty or are set to "" when their key is absent, so fillJson can
	 * test them with StringUtils.isEmpty instead of separate flags.
	 */
	private String driverPhone = "";
	private String serviceCode;
	private String plan;
	/**
	 * Each has* flag records whether its key was present; fillJson writes the paired value only
	 * when the flag is set, even if that value is empty.
	 */
	private boolean hasPlan;
	private String fact;
	private boolean hasFact;
	private boolean hasCrewPlan;
	CrewInfo crewPlan;
	private boolean hasCrew;
	private String completeDate;
	CrewInfo crew;
	private String factDistance;
	private String discountInfo;
	private boolean hasDiscount;
	private String winTripInfo;
	private boolean hasWinTrip;
	public Vector<ItemRecord> options;
	public String phone;
	public int bonusesForOrder;
	/**
	 * Set only when bonuses are enabled in AppSettings and the server sent
	 * has_discount_by_bonuses; fillJson applies the same AppSettings gate.
	 */
	boolean bonusDiscountEnabled = false;
	double discountByBonusesFullCost = 0.0;

	/**
	 * Starts with an empty phone, so toRequestBody fills it from the user session.
	 */
	public Order() {
		super();
		phone = "";
	}

	/**
	 * Missing keys get neutral defaults (0, "" or null) rather than leaving earlier values, so a
	 * parsed order has no stale state.
	 */
	public Order(JSONObject json) throws JSONException {
		super(json);

		if (json.has("sms_notify")) smsNotify = json.getString("sms_notify"); else smsNotify = "";
		if (json.has("call_notify")) callNotify = json.getString("call_notify"); else callNotify = "";
		if (json.has("call")) callbackPhone = json.getString("call"); else callbackPhone = "";
		if (json.has("id_service")) serviceId = json.getInt("id_service"); else serviceId = 0;
		if (json.has("id_car_class")) carClassId = json.getInt("id_car_class"); else carClassId = 0;
		if (json.has("id_legal")) legalId = json.getInt("id_legal"); else legalId = 0;
		if (json.has("id_tariff_plan")) tariffPlanId = json.getInt("id_tariff_plan"); else tariffPlanId = 0;
		if (json.has("id_tariff")) tariffId = json.getInt("id_tariff"); else tariffId = 0;
		if (json.has("tariff")) tariff = json.getString("tariff"); else tariff = "";
		if (json.has("bonuses_for_order")) bonusesForOrder = json.getInt("bonuses_for_order"); else bonusesForOrder = 0;

		// An absent date_from goes through parseDateFrom(""), which zeroes all five date and time
		// fields.
		if (json.has("date_from")) {
			parseDateFrom(json.getString("date_from"));
		} else {
			parseDateFrom("");
		}
		// The explicit flag, or false when absent, replaces the isSpecifiedTime value that
		// parseDateFrom derived from the date.
		if (json.has("is_specified_time")) isSpecifiedTime = json.getBoolean("is_specified_time");
		else isSpecifiedTime = false;
		if (json.has("is_preliminary")) isPreliminary = json.getBoolean("is_preliminary");
		else isPreliminary = false;

		if (json.has("discount")) {
			JSONObject j = json.getJSONObject("discount");
			hasDiscount = true;
			discountInfo = j.getString("info");
		} else {
			hasDiscount = false;
			discountInfo = "";
		}
		if (json.has("win_trip")) {
			JSONObject j = json.getJSONObject("win_trip");
			hasWinTrip = true;
			winTripInfo = j.getString("info");
		} else {
			hasWinTrip = false;
			winTripInfo = "";
		}

		// The route object is read only when the superclass left the route empty, so a route it
		// already parsed takes priority.
		if ((route == null || route.size() == 0) && json.has("route")) {
			JSONObject j = json.getJSONObject("route");
			if (j.has("from")) setFrom(Address.fromJson(j.getJSONObject("from")));
			if (j.has("to")) setTo(Address.fromJson(j.getJSONObject("to")));
			if (j.has("through")) {
				j.getInt("through");
			}
		}

		if (json.has("plan")) {
			hasPlan = true;
			plan = json.getString("plan");
		} else {
			hasPlan = false;
			plan = "";
		}
		if (json.has("srv")) serviceCode = json.getString("srv"); else serviceCode = "";

		if (json.has("fact")) {
			fact = json.getString("fact");
			hasFact = true;
		} else {
			fact = "";
			hasFact = false;
		}

		if (json.has("crew_plan")) {
			hasCrewPlan = true;
			crewPlan = CrewInfo.fromJson(json.getJSONObject("crew_plan"));
		} else {
			hasCrewPlan = false;
			crewPlan = null;
		}
		if (json.has("crew")) {
			hasCrew = true;
			crew = CrewInfo.fromJson(json.getJSONObject("crew"));
		} else {
			hasCrew = false;
			crew = null;
		}

		// Completed and cancelled orders must carry complite_date; getString throws JSONException
		// if it is missing.
		if (status == OrderStatus.Complited || status == OrderStatus.Canceled)
			completeDate = json.getString("complite_date"); else completeDate = "";

		if (json.has("comment")) comment = json.getString("comment"); else comment = "";
		if (json.has("driver_phone")) driverPhone = json.getString("driver_phone"); else driverPhone = "";
		if (json.has("fact_distance")) factDistance = json.getString("fact_distance"); else factDistance = "";

		// When the key is absent, options stays null; fillJson checks for null before writing.
		if (json.has("options")) {
			JSONArray j = json.getJSONArray("options");
			options = new Vector<>();
			for (int i = 0; i < j.length(); ++i) {
				options.add(OrderOptionParser.parse(j.getJSONObject(i)));
			}
		}

		// The bonus discount is reset first and filled only when the feature is on, the flag is
		// true and both amounts are present; otherwise both stay at their defaults.
		bonusDiscountEnabled = false;
		bonusesDiscount = 0;
		if (AppSettings.isBonusesEnabled()) {
			if (json.has("has_discount_by_bonuses")) bonusDiscountEnabled = json.getBoolean("has_discount_by_bonuses");

			if (bonusDiscountEnabled) {
				if (json.has("discount_by_bonuses_full_cost") && json.has("discount_by_bonuses")) {
					bonusesDiscount = json.getDouble("discount_by_bonuses");
					discountByBonusesFullCost = json.getDouble("discount_by_bonuses_full_cost");
				}
			}
		}
	}

	/**
	 * No zero padding: hour 9 and minute 5 give "9:5". parseDateFrom reads this back because
	 * Integer.parseInt accepts one-digit parts.
	 */
	private String formatDate() {
		return String.format("%d.%d.%d %d:%d", day, month, year, hour, minute);
	}

	@Override
	protected void fillJson(JSONObject json) throws JSONException {
		super.fillJson(json);
		if (!StringUtils.isEmpty(smsNotify)) json.put("sms_notify", smsNotify);
		if (!StringUtils.isEmpty(callNotify)) json.put("call_notify", callNotify);
		if (!StringUtils.isEmpty(callbackPhone)) json.put("call", callbackPhone);
		if (serviceId != 0) json.put("id_service", serviceId);
		if (carClassId != 0) json.put("id_car_class", carClassId);
		if (tariffPlanId != 0) json.put("id_tariff_plan", tariffPlanId);
		if (legalId != 0) json.put("id_legal", legalId);
		if (tariffId != 0) json.put("id_tariff", tariffId);
		if (!StringUtils.isEmpty(tariff)) json.put("tariff", tariff);
		if (bonusesForOrder > 0) json.put("bonuses_for_order", bonusesForOrder);
		if (isSpecifiedTime) json.put("is_specified_time", isSpecifiedTime);
		if (isPreliminary) json.put("is_preliminary", isPreliminary);

		// date_from is written only if some part is non-zero; an all-zero order reloads through
		// parseDateFrom("") as all zeros.
		if (year != 0 || month != 0 || day != 0 || hour != 0 || minute != 0)
			json.put("date_from", formatDate());

		if (hasDiscount) {
			JSONObject j = new JSONObject();
			j.put("info", discountInfo);
			json.put("discount", j);
		}
		if (hasWinTrip) {
			JSONObject j = new JSONObject();
			j.put("info", winTripInfo);
			json.put("win_trip", j);
		}

		if (hasPlan) json.put("plan", plan);
		if (hasFact) json.put("fact", fact);
		if (!StringUtils.isEmpty(serviceCode)) json.put("srv", serviceCode);
		// crewPlan and crew are non-null whenever their flags are set, because the constructor
		// sets each flag together with its object.
		if (hasCrewPlan) json.put("crew_plan", crewPlan.toJson());
		if (hasCrew) json.put("crew", crew.toJson());
		if (!StringUtils.isEmpty(completeDate)) json.put("complite_date", completeDate);
		if (!StringUtils.isEmpty(comment)) json.put("comment", comment);
		if (!StringUtils.isEmpty(driverPhone)) json.put("driver_phone", driverPhone);
		if (!StringUtils.isEmpty(factDistance)) json.put("fact_distance", factDistance);
		if (allowScore) json.put("allow_score", allowScore);

		if (options != null && options.size() > 0) {
			JSONArray arr = new JSONArray();
			for (ItemRecord item: options) {
				arr.put(item.toJson());
			}
			json.put("options", arr);
		}
		if (AppSettings.isBonusesEnabled() && bonusDiscountEnabled) {
			json.put("has_discount_by_bonuses", bonusDiscountEnabled);
			// Amounts are written as strings with two decimals and a '.' separator; the
			// constructor reads them back with getDouble, which also parses numeric strings.
			json.put("discount_by_bonuses_full_cost", StringUtils.formatDouble(discountByBonusesFullCost, '.', 2));
			json.put("discount_by_bonuses", StringUtils.formatDouble(bonusesDiscount, '.', 2));
		}
	}

	@Override
	public int getOrderType() {
		return 1;
	}

	public static Order fromJson(JSONObject json) throws JSONException {
		// A null input gives a null order instead of an exception.
		if (json == null) return null;
		return new Order(json);
	}

	public void addRoutePoint(Address routePoint) {
		route.add(routePoint);
	}

	public Address getFrom() {
		// The first point may be the null placeholder that setTo inserts into an empty route.
		return route != null && route.size() > 0 ? route.firstElement() : null;
	}

	public Address getTo() {
		// A route with one point has no destination, so this returns null until a second point
		// exists.
		return route != null && route.size() > 1 ? route.lastElement() : null;
	}

	public String getFact() {
		return fact;
	}

	public String getPlan() {
		return plan;
	}

	public CrewInfo getCrew() {
		return crew;
	}

	public CrewInfo getCrewPlan() {
		return crewPlan;
	}

	// Expects "dd.MM.yyyy HH:mm"
	private void parseDateFrom(String dateFrom) {
		if (!StringUtils.isEmpty(dateFrom)) {
			String a[] = dateFrom.split(" ");
			String date[] = a[0].split("\\.");
			String time[] = a[1].split(":");
			this.year = Integer.parseInt(date[2]);
			this.month = Integer.parseInt(date[1]);
			this.day = Integer.parseInt(date[0]);
			// Only the date decides isSpecifiedTime; a zero hour and minute still count as a
			// specified time.
			isSpecifiedTime = this.year != 0 && this.month != 0 && this.day != 0;
			this.hour = Integer.parseInt(time[0]);
			this.minute = Integer.parseInt(time[1]);
		} else {
			year = month = day = hour = minute = 0;
			isSpecifiedTime = false;
		}

	}

	/**
	 * Calendar months are zero-based, hence month - 1. Seconds and milliseconds are not set, so
	 * they keep the values of the moment the calendar was created.
	 */
	public long getTimeInMillis() {
		Calendar cal = new GregorianCalendar();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTimeInMillis();
	}

	public double getBonusesDiscount() {
		return bonusesDiscount;
	}

	public double getDiscountByBonusesFullCost() {
		return discountByBonusesFullCost;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	/**
	 * The route must not be empty, because route.get(0) is read as the pickup.
	 */
	public String toRequestBody() {
		StringBuilder s = new StringBuilder();

		s.append(String.format("id_tariff_plan=%d\n", tariffPlanId));
		s.append(String.format("id_legal=%d\n", legalId));
		s.append(String.format("id_tariff=%d\n", tariffId));

		Address ad = route.get(0);
		s.append(String.format("from=%s\n", ad.getDisplayName()));
		s.append(String.format("from_geo=%s\n", AddressUtils.formatGeo(ad.lat, ad.lon)));
		s.append(String.format("from_type=%s\n", ad.type));
		if ("place".equals(ad.type))
			s.append(String.format("from_id=%s\n", ad.id));
		if (!StringUtils.isEmpty(ad.entrance))	s.append(String.format("from_entrance=%s\n", ad.entrance));
		if (!StringUtils.isEmpty(ad.comment))	s.append(String.format("from_comment=%s\n", StringUtils.escape(ad.comment)));

		// Every point after the first is a destination, numbered from 1: a route of three points
		// gives to_count=2, then to1 and to2.
		s.append(String.format("to_count=%s\n", route.size() - 1));
		for (int i = 1; i < route.size(); ++i) {
			ad = route.get(i);
			s.append(String.format("to%d=%s\n", i, ad.getDisplayName()));
			s.append(String.format("to%d_geo=%s\n", i, AddressUtils.formatGeo(ad.lat, ad.lon)));
			s.append(String.format("to%d_type=%s\n", i, ad.type));
			if ("place".equals(ad.type))
				s.append(String.format("to%d_id=%s\n", i, ad.id));
			if (!StringUtils.isEmpty(ad.comment)) s.append(String.format("to%d_comment=%s\n", i, StringUtils.escapeWith(ad.comment, "#\\#")));
		}

		s.append(String.format("is_specified_time=%s\n", isSpecifiedTime ? "true" : "false"));
		s.append(String.format("preliminary=%s\n", isPreliminary ? "true" : "false"));
		// One timestamp argument feeds every field through the < relative index, giving
		// zero-padded day, month, four-digit year, hour and minute.
		if (isSpecifiedTime) s.append(String.format("date_time=%td.%<tm.%<tY %<tH:%<tM\n", getTimeInMillis()));
		// A missing phone is replaced with the session phone and stored in the field, so later
		// calls and the callback comparison use it.
		if (StringUtils.isEmpty(phone)) phone = UserSession.getInstance().getPhone();
		s.append(String.format("phone=%s\n", phone));
		// callback_phone is sent only when it differs from the ordering phone, ignoring case.
		if (!StringUtils.isEmpty(callbackPhone) && !(callbackPhone.equalsIgnoreCase(phone))) {
			s.append(String.format("callback_phone=%s\n", callbackPhone));
		}
		if (!StringUtils.isEmpty(comment)) s.append(String.format("comment=%s\n", StringUtils.escapeWith(comment, "#\\#")));

		// All three price values are sent together so the custom price always arrives with its
		// base and default price.
		if (hasCustomPrice) {
			s.append(String.format("custom_price=%s\n", customPrice));
			s.append(String.format("custom_price_base=%s\n", customPriceBase));
			s.append(String.format("default_price=%s\n", defaultPrice));
		}

		// Bonus fields are added only when useBonuses is set; the discount uses the same
		// two-decimal, '.' format as fillJson.
		int t = useBonuses ? 1 : 0;
		if (t != 0) {
			s.append(String.format("use_bonuses=%d\n", t));
			s.append(String.format("bonuses_used=%d\n", bonusesUsed));
			s.append(String.format("bonuses_discount=%s\n", StringUtils.formatDouble(bonusesDiscount, '.', 2)));
		}
		if (isCardPayment()) s.append(String.format("is_payment_by_card=%d\n", 1));
		if (isAuction()) s.append("is_auction=true\n");

		if (isGpay) {
			s.append("is_gpay=1\n");
			s.append("gpay_token=" + StringUtils.escape(gpayToken) + "\n");
		}
		return s.toString();
	}

	public boolean isFactPresent() {
		return hasFact;
	}

	public boolean hasCrew() {
		return hasCrew;
	}
	public boolean hasCrewPlan() {
		return hasCrewPlan;
	}

	public boolean isAllowScore() {
		return allowScore;
	}

	public boolean isBonusDiscountEnabled() {
		return bonusDiscountEnabled;
	}

	/**
	 * Replaces an existing point; the index must already exist in the route, because Vector.set
	 * does not grow the list.
	 */
	public void setRoutePoint(int index, Address address) {
		route.set(index, address);
	}

	public void setFrom(Address point) {
		if (route.size() > 0) {
			setRoutePoint(0, point);
		} else {
			addRoutePoint(point);
		}
	}

	/**
	 * On an empty route a null placeholder is added first, so the destination lands at index 1 and
	 * getTo can find it.
	 */
	public void setTo(Address point) {
		if (route.size() > 1) {
			setRoutePoint(route.size() - 1, point);
		} else {
			if (route.size() == 0) addRoutePoint(null);
			addRoutePoint(point);
		}
	}

	public void setAllowScore(boolean allowScore) {
		this.allowScore = allowScore;
	}

	/**
	 * isSpecifiedTime becomes true only when year, month and day are all non-zero; setTime leaves
	 * the flag unchanged.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		isSpecifiedTime = year != 0 && month != 0 && day != 0;
	}

	public void setDiscountByBonusesFullCost(double discountByBonusesFullCost) {
		this.discountByBonusesFullCost = discountByBonusesFullCost;
	}

	public void setOptions(Vector<ItemRecord> options) {
		this.options = options;
	}

	public void setBonusDiscountEnabled(boolean bonusDiscountEnabled) {
		this.bonusDiscountEnabled = bonusDiscountEnabled;
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}
}
