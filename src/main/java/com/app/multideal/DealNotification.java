/*
 * Holds one deal notification as eight plain string fields: the product's id, name and image link,
 * its program image link, its old price, its current price, its discount and its category. There
 * is no behaviour beyond getters and setters, and nothing checks or parses the values. Prices and
 * the discount are kept as text exactly as they are set, so any formatting or number conversion
 * must happen in whatever code fills or reads this object.
 */
package com.app.multideal;

public class DealNotification {
	
	private String product_id;
	private String product_name;
	private String program_image_url;
	private String product_price_old;
	private String product_price;
	private String price_discount;
	private String product_image_url;
	private String category;

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProgram_image_url() {
		return program_image_url;
	}

	public void setProgram_image_url(String program_image_url) {
		this.program_image_url = program_image_url;
	}

	public String getProduct_price_old() {
		return product_price_old;
	}

	public void setProduct_price_old(String product_price_old) {
		this.product_price_old = product_price_old;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getPrice_discount() {
		return price_discount;
	}

	public void setPrice_discount(String price_discount) {
		this.price_discount = price_discount;
	}

	public String getProduct_image_url() {
		return product_image_url;
	}

	public void setProduct_image_url(String product_image_url) {
		this.product_image_url = product_image_url;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	
}
