/*
 * Checks prices, totals, request parameters and JSON parsing on one sample pizza item, with two
 * sizes, a required crust option and a countable cheese extra. `setUp` parses the pizza, then
 * replaces the global items map and the current order, because the order code looks items up
 * through those statics. `line` builds an order line for a size, quantity and extras count, which
 * the price, total and parameter tests add to the pizza's orders.
 */
package com.telderen.master.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * the rules of prices, totals and the parsers that the screens rest on
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPriceTest {

	/**
	 * Single-quoted JSON; the small size costs 20 and the large 30, and each option value has its
	 * own price for each size.
	 */
	static final String PIZZA = "{'id':7,'name':'Pizza','name_ar':'p','desc':'','desc_ar':'','photo':null,'price':0,"
			+ "'sizable':true,'default_size_id':1,'price_variations':[{'size_id':2,'name':'Large','name_ar':'k','price':30},"
			+ "{'size_id':1,'name':'Small','name_ar':'s','price':20}],'attributes':["
			+ "{'item_attribute_id':1,'is_required':'on','question_body':'Crust?','attribute_values':[{'id':11,'value_body':'Thin',"
			+ "'price_variations':[{'size_id':1,'price':1},{'size_id':2,'price':2}]}]},"
			+ "{'item_attribute_id':2,'is_required':'','question_body':'Extras','max_quantity':3,'attribute_values':[{'id':12,"
			+ "'value_body':'Cheese','price_variations':[{'size_id':1,'price':3},{'size_id':2,'price':4}]}]}]}";

	ItemData pizza;

	@Before
	public void setUp() throws Exception {
		pizza = ItemData.parse(new JSONObject(PIZZA), 0, 1);
		// The statics are replaced before each test so that items and lines from one test don't
		// leak into the next.
		Globals.itemsMap = new HashMap<Integer, ItemData>();
		Globals.itemsMap.put(pizza.id, pizza);
		Globals.currentOrder = new OrderData();
	}

	/**
	 * Builds an order line with the thin crust always chosen and `extras` cheeses;
	 * load_extraValues expands the count into that many entries, so 2 gives two, as the first test
	 * checks.
	 */
	OrderItem line(int sizeId, int quantity, int extras) {
		OrderItem line = new OrderItem(pizza.priceVariations);
		line.size_id = sizeId;
		line.quantity = quantity;
		line.values.add(new OrderValue(pizza.attributes.get(0).attributeValues.get(0), sizeId));
		line.extra_values_cnt.put(pizza.attributes.get(1).attributeValues.get(0), extras);
		line.load_extraValues();
		return line;
	}

	@Test
	public void linePriceIsSizeOptionsAndExtrasTimesQuantity() {
		// The size variations come out sorted by price, so the small size (id 1) is first even
		// though the JSON lists it second.
		assertEquals("sizes sort by price", 1, pizza.priceVariations.get(0).sizeId);
		OrderItem large = line(2, 3, 2);
		assertEquals(2, large.extra_values.size());
		// Large with two cheeses: 30 for the size, plus 2 for the crust, plus 2 × 4 for the
		// cheeses, is 40, and times a quantity of 3 gives 120.
		assertEquals(3 * (30 + 2 + 2 * 4), large.calcPrice(pizza.priceVariations, pizza.price, true), 0.001);
		// With false the passed price 12 replaces the size price: 3 × (12 + 2 + 8) = 66, and 66 /
		// 3 × 2 = 44.
		assertEquals("a plain item takes its own price", 2 * (12 + 2 + 2 * 4), large.calcPrice(pizza.priceVariations, 12, false) / 3 * 2, 0.001);
		large.size_id = 9;
		// Size 9 matches no variation, so the price is the first variation's, the small size's 20.
		assertEquals("an unknown size falls back to the first", 20, large.getprice(pizza.priceVariations), 0.001);
	}

	@Test
	public void orderTotalFollowsAddAndRemove() {
		pizza.getOrders().add(line(1, 1, 0));
		Globals.currentOrder.addItem(pizza, 1);
		pizza.getOrders().add(line(2, 2, 1));
		Globals.currentOrder.addItem(pizza, 2);
		OrderData order = Globals.currentOrder;
		assertEquals(1, order.orders.size());
		assertEquals(3, pizza.orderCount);
		// Adding both lines of one item keeps one order entry with a quantity of 3: the small
		// plain line is 20 + 1 = 21, and the large one is (30 + 2 + 4) × 2 = 72, so the total is
		// 93.
		assertEquals(21 + 2 * 36, order.total, 0.001);
		ItemData gift = new ItemData();
		gift.priceVariations = new ArrayList<SizeData>();
		// A gift item with no sizes and a quantity of 1 adds nothing to the total.
		gift.getOrders().add(new OrderItem(1));
		order.moneyback_orders.add(gift);
		order.calcTotal();
		assertEquals("gifts are free", 93, order.total, 0.001);
		order.taxRate = 10;
		assertEquals(9.3, order.getTaxes(order.total), 0.001);
		order.deliveryCharges = 5;
		order.donation = 2.7;
		order.computeTotalAfterCharges();
		// Total after charges: 93 plus tax 9.3 (10 percent), delivery 5 and donation 2.7 comes to
		// 110.
		assertEquals(110, order.totalAfterOtherCahrges, 0.001);
		// Each line is removed from the item's list before removeItem, which then recomputes the
		// total from what is left; once no line is left, the item leaves the order.
		pizza.getOrders().remove(1);
		order.removeItem(pizza, 1);
		assertEquals(21, order.total, 0.001);
		pizza.getOrders().clear();
		order.removeItem(pizza, 0);
		assertTrue(order.orders.isEmpty());
	}

	@Test
	public void orderLinesGoOutUnderTheirKeys() {
		pizza.getOrders().add(line(2, 2, 2));
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		// The index 3 that is passed goes into every key; the loyalty argument true is sent as
		// "1".
		pizza.getOrders().get(0).build_param(params, "order_items", 3, pizza, 0, true);
		HashMap<String, String> sent = new HashMap<String, String>();
		for (KeyValuePair p : params)
			sent.put(p.key, p.value);
		assertEquals("7", sent.get("order_items[3][menu_item_id]"));
		assertEquals("2", sent.get("order_items[3][size_id]"));
		assertEquals("30.0", sent.get("order_items[3][price]"));
		assertEquals("1", sent.get("order_items[3][loyalty]"));
		assertEquals("11", sent.get("order_items[3][values][0]"));
		// Extra values are sent one key per entry, so two cheeses fill indexes 0 and 1, each with
		// id 12.
		assertEquals("12", sent.get("order_items[3][extra_values][1]"));
	}

	@Test
	public void userParsesTheKeysTheProfileReads() {
		UserAccount user = UserAccount.parseJson("{'id':5,'first_name':'Mona','last_name':'Adel','email':'m@x.com',"
				+ "'phone':null,'gender':1,'birthdate':86400,'loyalty_points':40,'spent_money':12.5,'orders_count':2,"
				+ "'addresses':[{'id':3,'name':'Home','building_number':'1','street':'Nile','city':'Cairo','floor_number':'2',"
				+ "'district':'Zamalek','note':'','branch':{'id':1}}]}");
		assertEquals(5, user.id);
		// A null phone is read as an empty string, and the birthdate in seconds becomes
		// milliseconds: 86400 × 1000.
		assertEquals("", user.phone);
		assertEquals(86400000L, user.birthDate);
		assertEquals(40, user.loyaltyPoints);
		assertEquals(1, user.addresses.get(0).branch.id);
		// Text that isn't JSON yields an account with id 0 rather than an exception.
		assertEquals(0, UserAccount.parseJson("not json").id);
	}

	@Test
	public void orderParsesLinesGiftsAndLostItems() throws Exception {
		OrderData order = OrderData.parseJsonHome(new JSONObject("{'id':9,'hash':'h9','status_id':2,'status':'Confirmed',"
				+ "'created_at':1700000000,'delivery_time':null,'favorite':true,'delivery_type':'delivery','branch':{'id':1},"
				+ "'confirm_message':'On its way','cancel_reason':null,'total':44,'taxes':4,'delivery_charges':10,'donations':0,"
				+ "'order_items':[{'menu_item_id':7,'quantity':2,'size_id':1,'price':20,'note':'hot','loyalty':false,"
				+ "'values':[{'id':11,'value_body':'Thin','price':1}],'extra_values':[{'id':12,'value_body':'Cheese','price':1}]},"
				+ "{'menu_item_id':7,'quantity':1,'size_id':1,'price':20,'note':'','loyalty':true,'values':[],'extra_values':[]},"
				+ "{'menu_item_id':99,'name':'Gone','quantity':1,'price':5,'loyalty':false}]}"));
		// The line with loyalty true goes to the gifts list, while the pizza line and the item
		// missing from the menu (id 99) stay among the order's items.
		assertEquals(2, order.orders.size());
		assertEquals(1, order.moneyback_orders.size());
		ItemData first = order.orders.get(0);
		assertTrue("a menu item is a copy", first != pizza && pizza.getOrders().isEmpty());
		assertEquals("hot", first.notes);
		// The first line's price is (20 + 1 + 1) × 2 = 44, from the prices sent with the order,
		// not from the menu.
		assertEquals(2 * 22, first.getPrice(), 0.001);
		assertNull(Globals.getMenuItem(order.orders.get(1).id));
		assertEquals("2 Pizza, 1 Pizza, 1 Gone", order.orderDetails);
		// created_at is in seconds and is shown in the phone's zone as day/month/year,
		// hour:minute, and a null delivery_time gives an empty scheduled time.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(1700000000000L), order.date);
		assertEquals("", order.scheduled_time);
		// Total after charges is 44 + 4 taxes + 10 delivery + 0 donation = 58.
		assertEquals(58, order.totalAfterOtherCahrges, 0.001);
		assertTrue(order.isDelivery && order.favorite);
		OrderData copy = order.mclone();
		copy.orders.remove(0);
		// Removing from the clone's item list leaves the original's list as it was.
		assertSame(first, order.orders.get(0));
	}

	@Test
	public void birthDateReadsBackAndDistanceIsInKm() throws Exception {
		// A zero date is shown as empty text.
		assertEquals("", Utilities.formatUserDate(0));
		String date = Utilities.formatUserDate(655084800000L);
		// The shown date parses back, with the "d M yyyy" pattern, to a time that formats to the
		// same text.
		assertEquals(date, Utilities.formatUserDate(new SimpleDateFormat("d M yyyy").parse(date).getTime()));
		// One degree of latitude along a single meridian is about 111.2 km, so the distance is
		// returned in kilometres.
		assertEquals(111.2, Utilities.getDistance(30, 31, 31, 31), 0.1);
	}
}
