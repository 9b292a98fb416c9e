/*
 * A single deal kept as a mutable bean, filled through setters and read through getters, with no
 * validation and no derived values. Prices, discount, dates and countdown are display strings. The
 * list adapter compares product_price_old and expiry_countdown with resource strings to choose row
 * styling, so those fields hold either a real value or exactly the matching resource text.
 * Coordinates are boxed, so a deal without a location can leave them null. Only favorite is set by
 * the constructor; the other fields start as null or zero.
 */
package com.app.multideal;

import android.graphics.Bitmap;

public class Deal {
	/**
	 * Text shown as is: the adapter appends price_currency to the prices with no separator, and
	 * passes the name through Html.fromHtml.
	 */
	private String 	product_id, 
					product_image_url,
					program_image_url,
					
					price_discount,
					product_price,
					product_price_old,
					
					product_short_description,
					product_long_description,
					product_name,
					
					valid_to_date,
					expiry_countdown,
					valid_from_date;
	
	/**
	 * price_currency is concatenated directly after product_price, so "19.90" and "€" display as
	 * "19.90€".
	 */
	private String 	program_id,
					price_currency;
	
	/**
	 * Decoded images held in memory; the list adapter does not read these and loads from the URL
	 * fields instead.
	 */
	private Bitmap 	product_image,
					program_image;
	
	/**
	 * Plain int with no range check; it stays 0 until set.
	 */
	private int bitmap_array_index;
	
	/**
	 * Boxed values stay null until set, and unboxing a null one in arithmetic throws
	 * NullPointerException.
	 */
	private Double 	latitude,
					longitude;
	
	private String 	address,
					city,
					country,
					product_url,
					product_category,
					terms_of_contract,
					merchant_number,
					merchant_name;
	
	private int 	local_drawable_program_icon;
	
	private boolean favorite;
	
	/**
	 * No lower bound is enforced; the default is 0.
	 */
	private int 	quantity_available;
	
	/**
	 * Java already initialises a boolean field to false; the call through the setter just makes
	 * the starting state explicit.
	 */
	public Deal() {
		setFavorite(false);
	}
	
	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_image_url() {
		return product_image_url;
	}

	public void setProduct_image_url(String product_image_url) {
		this.product_image_url = product_image_url;
	}
	
	public String getProgram_image_url() {
		return program_image_url;
	}

	public void setProgram_image_url(String program_image_url) {
		this.program_image_url = program_image_url;
	}

	public String getPrice_discount() {
		return price_discount;
	}

	public void setPrice_discount(String price_discount) {
		this.price_discount = price_discount;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	/**
	 * Callers compare this with a resource string by calling equals on it, so it must be non-null
	 * before the deal is bound.
	 */
	public String getProduct_price_old() {
		return product_price_old;
	}

	public void setProduct_price_old(String product_price_old) {
		this.product_price_old = product_price_old;
	}

	public String getProduct_short_description() {
		return product_short_description;
	}

	public void setProduct_short_description(String product_short_description) {
		this.product_short_description = product_short_description;
	}

	/**
	 * May contain markup, because the adapter renders it through Html.fromHtml.
	 */
	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getValid_to_date() {
		return valid_to_date;
	}

	public void setValid_to_date(String valid_to_date) {
		this.valid_to_date = valid_to_date;
	}

	/**
	 * Either the expired label resource text, which switches the row to the red bold style, or a
	 * countdown shown after the expiry prefix.
	 */
	public String getExpiry_countdown() {
		return expiry_countdown;
	}

	public void setExpiry_countdown(String expiry_countdown) {
		this.expiry_countdown = expiry_countdown;
	}

	public Bitmap getProduct_image() {
		return product_image;
	}

	public void setProduct_image(Bitmap product_image) {
		this.product_image = product_image;
	}
	
	public String getPrice_currency() {
		return price_currency;
	}

	public void setPrice_currency(String price_currency) {
		this.price_currency = price_currency;
	}
	
	public Bitmap getProgram_image() {
		return program_image;
	}

	public void setProgram_image(Bitmap program_image) {
		this.program_image = program_image;
	}

	public int getBitmap_array_index() {
		return bitmap_array_index;
	}

	public void setBitmap_array_index(int bitmap_array_index) {
		this.bitmap_array_index = bitmap_array_index;
	}

	public String getProgram_id() {
		return program_id;
	}

	public void setProgram_id(String program_id) {
		this.program_id = program_id;
	}

	public String getProduct_long_description() {
		return product_long_description;
	}

	public void setProduct_long_description(String product_long_description) {
		this.product_long_description = product_long_description;
	}

	public String getValid_from_date() {
		return valid_from_date;
	}

	public void setValid_from_date(String valid_from_date) {
		this.valid_from_date = valid_from_date;
	}

	/**
	 * Returns null for a deal that has no coordinates set.
	 */
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProduct_url() {
		return product_url;
	}

	public void setProduct_url(String product_url) {
		this.product_url = product_url;
	}

	public String getMerchant_number() {
		return merchant_number;
	}

	public void setMerchant_number(String merchant_number) {
		this.merchant_number = merchant_number;
	}

	public String getMerchant_name() {
		return merchant_name;
	}

	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
	}

	public String getProduct_category() {
		return product_category;
	}

	public void setProduct_category(String product_category) {
		this.product_category = product_category;
	}

	public int getLocal_drawable_program_icon() {
		return local_drawable_program_icon;
	}

	public void setLocal_drawable_program_icon(int local_drawable_program_icon) {
		this.local_drawable_program_icon = local_drawable_program_icon;
	}

	public int getQuantity_available() {
		return quantity_available;
	}

	public void setQuantity_available(int quantity_available) {
		this.quantity_available = quantity_available;
	}

	public String getTerms_of_contract() {
		return terms_of_contract;
	}

	public void setTerms_of_contract(String terms_of_contract) {
		this.terms_of_contract = terms_of_contract;
	}

	/**
	 * False for every new deal until setFavorite(true) is called.
	 */
	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
}
