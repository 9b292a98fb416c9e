package com.app.multideal;

/**
 * The user's saved settings the server sends after an empty deal result header.
 */
public class DealSettingsJsonResponse {
	
	float min_price, max_price;
	String program_name_list, city;
	
	public float getMin_price() {
		return min_price;
	}

	public float getMax_price() {
		return max_price;
	}

	public String getProgram_name_list() {
		return program_name_list;
	}

	public String getCity() {
		return city;
	}
}
