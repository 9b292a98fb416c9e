/*
 * Holds the deal filters: category, search text, city, sort order, price ranges and the chosen
 * partners, plus flags recording what has already been loaded. The constructor fills only the text
 * defaults from string resources. Uuid, country, city and order start as null, and every price
 * starts at zero, until something sets them. Each member is a plain getter or setter, and no
 * setter checks its value, so a min_price above max_price is stored as given.
 */
package com.app.multideal;

import android.content.Context;

/**
 * The user's deal settings, shared through MainActivity.user_settings. Plain fields only, so Gson
 * can save and restore it (MapActivity).
 */
public class UserSettings {

	/**
	 * category and category_label are set separately; changing one leaves the other as it was.
	 */
	private String category, category_label, research_text, uuid, country_code, city, order_by;
	/**
	 * The plain, city and national price pairs are independent fields; setting one pair changes
	 * neither of the others.
	 */
	private int min_price, max_price, city_min_price, city_max_price, national_min_price, national_max_price;
	private String partners_code_list, partners_name_list;
	/**
	 * Not derived from the partner lists: setting the lists leaves this count as it was, so
	 * callers update it themselves.
	 */
	private int num_partners_selected;
	// parameters_setted: loaded from the server; partners_setted: partner choice loaded once
	private boolean include_national_deals = true, parameters_setted, partners_setted;

	/**
	 * All deals, no search text and all partners; the rest comes from the server.
	 */
	public UserSettings(Context context) {
		// The Context is needed only to read these default strings; no reference to it is kept.
		category = context.getString(R.string.category_all);
		category_label = context.getString(R.string.option_menu_all_deals);
		// The search text starts empty rather than null, so callers can compare or append without
		// a null check.
		research_text = "";
		// Both partner lists start from the same default_partners string, so the code list and the
		// name list are equal until one is set.
		partners_code_list = context.getString(R.string.default_partners);
		partners_name_list = context.getString(R.string.default_partners);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory_label() {
		return category_label;
	}

	public void setCategory_label(String category_label) {
		this.category_label = category_label;
	}

	public String getResearch_text() {
		return research_text;
	}

	public void setResearch_text(String research_text) {
		this.research_text = research_text;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getOrder_by() {
		return order_by;
	}

	public void setOrder_by(String order_by) {
		this.order_by = order_by;
	}

	public int getMin_price() {
		return min_price;
	}

	public void setMin_price(int min_price) {
		this.min_price = min_price;
	}

	public int getMax_price() {
		return max_price;
	}

	public void setMax_price(int max_price) {
		this.max_price = max_price;
	}

	public int getCity_min_price() {
		return city_min_price;
	}

	public void setCity_min_price(int city_min_price) {
		this.city_min_price = city_min_price;
	}

	public int getCity_max_price() {
		return city_max_price;
	}

	public void setCity_max_price(int city_max_price) {
		this.city_max_price = city_max_price;
	}

	public int getNational_min_price() {
		return national_min_price;
	}

	public void setNational_min_price(int national_min_price) {
		this.national_min_price = national_min_price;
	}

	public int getNational_max_price() {
		return national_max_price;
	}

	public void setNational_max_price(int national_max_price) {
		this.national_max_price = national_max_price;
	}

	public String getPartners_code_list() {
		return partners_code_list;
	}

	public void setPartners_code_list(String partners_code_list) {
		this.partners_code_list = partners_code_list;
	}

	public String getPartners_name_list() {
		return partners_name_list;
	}

	public void setPartners_name_list(String partners_name_list) {
		this.partners_name_list = partners_name_list;
	}

	public int getNum_partners_selected() {
		return num_partners_selected;
	}

	public void setNum_partners_selected(int num_partners_selected) {
		this.num_partners_selected = num_partners_selected;
	}

	/**
	 * The only flag that starts true: national deals are included unless turned off.
	 */
	public boolean isInclude_national_deals() {
		return include_national_deals;
	}

	public void setInclude_national_deals(boolean include_national_deals) {
		this.include_national_deals = include_national_deals;
	}

	public boolean isParameters_setted() {
		return parameters_setted;
	}

	public void setParameters_setted(boolean parameters_setted) {
		this.parameters_setted = parameters_setted;
	}

	public boolean isPartners_setted() {
		return partners_setted;
	}

	public void setPartners_setted(boolean partners_setted) {
		this.partners_setted = partners_setted;
	}
}
