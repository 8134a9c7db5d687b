/*
 * Builds orders from the server's JSON and keeps the basket's totals while the user orders.
 * parseJson turns each order_items line into an OrderItem and groups the lines of one menu item
 * under a single ItemData. Loyalty lines go to moneyback_orders and the rest to orders, while a
 * comma-separated summary is built. While ordering, addItem and removeItem set orderCount and
 * recompute total through calcTotal. getTaxes and computeTotalAfterCharges only read the stored
 * fields, so they give current figures only after total is up to date.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * an order: the basket while ordering, or an order already placed
 */
public class OrderData implements Cloneable, Serializable {
	private static final long serialVersionUID = -3216370187306440163L;
	public long id;
	public String hash = "";
	public ArrayList<ItemData> orders = new ArrayList<ItemData>();
	public ArrayList<ItemData> moneyback_orders = new ArrayList<ItemData>();
	public double total;
	public double taxes;
	public double taxRate;
	public double deliveryCharges;
	public double donation;
	public double totalAfterOtherCahrges;
	public NgoData toNGO;
	public boolean isDelivery;
	public boolean favorite;
	public long branchIDOfOrder;
	public int status_id;
	public String status = "";
	public String date = "";
	public String scheduled_time = "";
	public String orderDetails = "";
	public String confirmMSG = "";
	public String cancelReason = "";
	public long timeStamp;

	public static OrderData parseJson(JSONObject obj) throws JSONException {
		OrderData order = new OrderData();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
		order.id = obj.getLong("id");
		order.hash = obj.optString("hash");
		order.status_id = obj.optInt("status_id");
		order.status = obj.optString("status");
		order.timeStamp = obj.optLong("created_at");
		// created_at is in seconds, and Date wants milliseconds, hence the factor 1000; a missing
		// created_at gives 0 and so the epoch.
		order.date = format.format(new Date(order.timeStamp * 1000));
		// optLong gives 0 when delivery_time is absent, which leaves scheduled_time empty for
		// orders that were not scheduled.
		if (obj.optLong("delivery_time") != 0)
			order.scheduled_time = format.format(new Date(obj.getLong("delivery_time") * 1000));
		order.favorite = obj.optBoolean("favorite");
		order.isDelivery = obj.optString("delivery_type").equals("delivery");
		// The branch is required: a missing branch or branch id throws JSONException and the whole
		// order fails to parse.
		order.branchIDOfOrder = obj.getJSONObject("branch").getLong("id");
		// isNull is true both for a missing key and for JSON null, and either one becomes an empty
		// message.
		order.confirmMSG = obj.isNull("confirm_message") ? "" : obj.getString("confirm_message");
		order.cancelReason = obj.isNull("cancel_reason") ? "" : obj.getString("cancel_reason");
		order.total = obj.optDouble("total", 0);
		order.donation = obj.optDouble("donations", 0);
		if (order.donation != 0) {
			// The NGO list is loaded on first need, from Globals.getJson(null).
			if (Globals.ngoesList == null)
				Globals.parseNGOJson(Globals.getJson(null));
			for (NgoData ngo : Globals.ngoesList) {
				if (ngo.id == obj.optInt("ngo_id"))
					order.toNGO = ngo;
			}
			// A donation whose ngo_id matches no known NGO is dropped, so the totals never count
			// money with no recipient.
			if (order.toNGO == null)
				order.donation = 0;
		}

		JSONArray lines = obj.getJSONArray("order_items");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			ArrayList<ItemData> list = line.optBoolean("loyalty") ? order.moneyback_orders : order.orders;
			ItemData item = null;
			// When several entries share the menu_item_id, the last one wins, and each further
			// line of that item becomes another OrderItem under the same ItemData.
			for (ItemData it : list) {
				if (it.id == line.getInt("menu_item_id"))
					item = it;
			}
			if (item == null) {
				item = orderedItem(line);
				list.add(item);
			}
			OrderItem orderItem = new OrderItem(line);
			item.getOrders().add(orderItem);
			item.notes = item.getNotes();
			// Two lines, of quantities 2 and 1, give "2 <name>, 1 <name>", with the names from
			// getName.
			if (order.orderDetails.length() > 0)
				order.orderDetails += ", ";
			order.orderDetails += orderItem.quantity + " " + item.getName();
		}
		return order;
	}

	/**
	 * the item of the menu that a line was ordered from, or one made from the line when the menu no longer has it
	 */
	static ItemData orderedItem(JSONObject line) throws JSONException {
		// The copy gets fresh orders and a zero orderCount so it holds only this order's lines,
		// not the menu item's basket state.
		ItemData item = Globals.getMenuItem(line.getInt("menu_item_id"));
		if (item != null) {
			try {
				item = item.mclone();
				item.orders = new ArrayList<OrderItem>();
				item.orderCount = 0;
				return item;
			} catch (CloneNotSupportedException e) {
				// A failed copy falls through to building the item from the line itself.
				e.printStackTrace();
			}
		}
		item = new ItemData();
		item.id = line.getInt("menu_item_id");
		item.name = line.optString("name");
		item.name_ar = line.optString("name_ar");
		item.photo = line.optString("photo");
		item.price = line.optDouble("price", 0);
		item.priceVariations = new ArrayList<SizeData>();
		return item;
	}

	/**
	 * the last order of the user, as the home screen shows it
	 */
	public static OrderData parseJsonHome(JSONObject lastOrder) throws JSONException {
		OrderData order = parseJson(lastOrder);
		// Taxes and delivery charges are read only here, so after parseJson alone they stay 0.
		order.taxes = lastOrder.optDouble("taxes", 0);
		order.deliveryCharges = lastOrder.optDouble("delivery_charges", 0);
		order.computeTotalAfterCharges();
		return order;
	}

	/**
	 * the price of the items, without the gifts, the taxes, the delivery and the donation
	 */
	public void calcTotal() {
		total = 0;
		// Only orders counts, so loyalty lines in moneyback_orders add nothing to total.
		for (ItemData item : orders) {
			total += item.getPrice();
		}
	}

	public double getTaxes(double amount) {
		// Also stores the result: for amount 50 and taxRate 14, taxes becomes 7.
		taxes = amount * taxRate / 100;
		return taxes;
	}

	public void computeTotalAfterCharges() {
		// For total 50, taxes 7, delivery 5 and donation 2, this gives 64.
		totalAfterOtherCahrges = total + taxes + deliveryCharges + donation;
	}

	public void addItem(ItemData item, int quantity) {
		// indexOf compares with equals, so an item is listed once and a second add only raises its
		// orderCount.
		if (orders.indexOf(item) == -1)
			orders.add(item);
		item.orderCount += quantity;
		calcTotal();
	}

	/**
	 * leaves remaining units of the item in the order, none takes it out
	 */
	public void removeItem(ItemData item, int remaining) {
		// remaining replaces the count rather than being subtracted from it.
		item.orderCount = remaining;
		if (remaining <= 0)
			orders.remove(item);
		calcTotal();
	}

	@SuppressWarnings("unchecked")
	public OrderData mclone() throws CloneNotSupportedException {
		OrderData order = (OrderData) clone();
		// ArrayList.clone is shallow: the copy has its own lists but shares the ItemData objects,
		// so a change to an item's count shows in both orders.
		order.orders = (ArrayList<ItemData>) orders.clone();
		order.moneyback_orders = (ArrayList<ItemData>) moneyback_orders.clone();
		return order;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
