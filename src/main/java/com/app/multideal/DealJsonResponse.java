/*
 * Holds one result_type string, set and read through its accessor pair.
 */
package com.app.multideal;

public class DealJsonResponse {
	
	String result_type;
	
	public String getResult_type() {
		return result_type;
	}

	public void setResult_type(String result_type) {
		this.result_type = result_type;
	}
}
