/*
 * Turns deal data into display-ready Deal fields: parseJson reads a JSON object into a new Deal,
 * while adjustDealsFields rewrites Deals that already hold raw values in place. Both run the same
 * steps in the same order. Prices are reformatted with the device locale, and a zero or missing
 * old price blanks both the old price and the discount. Missing text or end dates fall back to a
 * "not available" string resource, and the end date becomes a days/hours/minutes countdown
 * measured against the current clock. Every string resource and the date pattern are looked up
 * through the Activity kept from construction.
 */
package com.app.multideal;

import android.app.Activity;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDealsParser 
{
	/**
	 * Used for every string resource lookup, including the date pattern and the countdown unit
	 * labels.
	 */
	Activity context;

	/**
	 * The argument is cast to Activity, so passing any other Context type throws
	 * ClassCastException here.
	 */
	public JsonDealsParser(Context context)
	{
		this.context = (Activity) context;
	}

	/**
	 * JSON keys read by parseJson; adjustDealsFields works on Deal getters instead.
	 */
	public final String PRODUCT_ID = "product_id", PRODUCT_IMAGE_URL = "product_image_url",
			PROGRAM_IMAGE_URL = "program_image_url", PRICE_DISCOUNT = "price_discount", PRODUCT_PRICE = "product_price",
			PRODUCT_PRICE_OLD = "product_price_old", PRODUCT_SHORT_DESCRIPTION = "product_short_description",
			PRODUCT_NAME = "product_name", VALID_TO_DATE = "valid_to_date", EXPIRY_COUNTDOWN = "expiry_countdown",
			CURRENCY = "price_currency";

	/**
	 * Returns null for null input and for any JSONException; a price that is not a number throws
	 * NumberFormatException out of the method instead.
	 */
	public Deal parseJson(JSONObject jsonObj) 
	{
		if (jsonObj == null) return null;
		else
		{
			try
			{
				Deal deal = new Deal();
				
				// Keys read with getString are required: if any is absent, the JSONException jumps
				// to the catch and no Deal is returned.
				deal.setProduct_id(jsonObj.getString(PRODUCT_ID).toString());
				deal.setProduct_name(jsonObj.getString(PRODUCT_NAME).toString());
				deal.setProduct_image_url(jsonObj.getString(PRODUCT_IMAGE_URL).toString());
				deal.setProgram_image_url(jsonObj.getString(PROGRAM_IMAGE_URL).toString());
				
				String given_deal_price = jsonObj
						.getString(PRODUCT_PRICE).toString();
				// "%.2f" rounds to two decimals with the default locale's separator, then a ".00"
				// or ",00" ending is dropped: 12 becomes "12.00" and then "12", while 12.5 stays
				// "12.50"; in a comma locale 12 becomes "12,00" and then "12".
				String deal_price = String.format(Locale.getDefault(), "%.2f",
						Double.parseDouble(given_deal_price));
				// The comma case is checked first, so a locale with a comma decimal separator
				// never reaches the dot case.
				if (deal_price.contains(",")) {
					if (deal_price.substring(deal_price.lastIndexOf(","))
							.length() == 1)
						deal_price += "0";
					else
						deal_price = deal_price.replace(",00", "");
				} else if (deal_price.contains(".")) {
					if (deal_price.substring(deal_price.lastIndexOf("."))
							.length() == 1)
						deal_price += "0";
					else
						deal_price = deal_price.replace(".00", "");
				}
				deal.setProduct_price(deal_price);

				// isNull is true both for an absent key and for JSON null, so either of these,
				// like the string "0", marks the deal as having no old price and no discount.
				if (jsonObj.isNull(PRODUCT_PRICE_OLD) || 
						jsonObj.getString(PRODUCT_PRICE_OLD)
								.toString().equals("0"))
				{
					deal.setProduct_price_old(context
							.getString(R.string.deal_field_not_available));
					deal.setPrice_discount(context
							.getString(R.string.deal_field_not_available));
				} 
				else
				{
					// This raw value is overwritten below by its formatted form.
					deal.setProduct_price_old(jsonObj
							.getString(PRODUCT_PRICE_OLD).toString());

					given_deal_price = jsonObj.getString(PRODUCT_PRICE_OLD).toString();
					deal_price = String.format(Locale.getDefault(), "%.2f",
							Double.parseDouble(given_deal_price));
					if (deal_price.contains(",")) {
						if (deal_price.substring(deal_price.lastIndexOf(","))
								.length() == 1)
							deal_price += "0";
						else
							deal_price = deal_price.replace(",00", "");
					} else if (deal_price.contains(".")) {
						if (deal_price.substring(deal_price.lastIndexOf("."))
								.length() == 1)
							deal_price += "0";
						else
							deal_price = deal_price.replace(".00", "");
					}
					deal.setProduct_price_old(deal_price);

					// The discount is wrapped as a negative percentage, e.g. "25" becomes "-25%";
					// price_discount is required on this path, and its absence drops the deal.
					deal.setPrice_discount("-"
							+ jsonObj.getString(PRICE_DISCOUNT).toString()
							+ "%");
				}

				// Any present, non-null description is kept as given, even an empty one.
				if (!jsonObj.isNull(PRODUCT_SHORT_DESCRIPTION))
					deal.setProduct_short_description(jsonObj.getString(
							PRODUCT_SHORT_DESCRIPTION).toString());
				else
					deal.setProduct_short_description(context
							.getString(R.string.deal_field_not_available));

				// The all-zero timestamp is treated the same as a missing end date.
				if (jsonObj.isNull(VALID_TO_DATE) ||
						jsonObj.getString(VALID_TO_DATE).toString()
								.equals("0000-00-00 00:00:00"))
				{
					deal.setValid_to_date(context
							.getString(R.string.deal_field_not_available));
					deal.setExpiry_countdown(context
							.getString(R.string.deal_field_not_available));
				}
				else
				{
					String time_difference_string;

					deal.setValid_to_date(jsonObj.getString(VALID_TO_DATE)
							.toString());
					
					// The pattern comes from a string resource and is parsed with the English
					// locale, so month or day names do not depend on the device language.
					String date_format = context.getString(R.string.date_format);
					SimpleDateFormat sdf = new SimpleDateFormat(date_format,
							Locale.ENGLISH);
					
					// Stays null when the stored date does not match the pattern; the
					// ParseException is only printed.
					Date expiry_time = null;
					try {
						expiry_time = sdf.parse(deal.getValid_to_date());
					} catch (ParseException e) {
						e.printStackTrace();
					}
	
					long current_time = Calendar.getInstance()
							.getTimeInMillis();
					// A null date yields 0 here, but the null check below is tested first, so that
					// 0 is never shown as a countdown.
					long time_difference = (expiry_time == null) ? 0 : expiry_time.getTime()
							- current_time;
	
					// An end date in another format has no countdown, like a missing one.
					if (expiry_time == null) {
						deal.setExpiry_countdown(context
								.getString(R.string.deal_field_not_available));
					} else if (time_difference < 0) {
						deal.setExpiry_countdown(context.getString(R.string.expired_label));
					} else {
						// total minutes left, then split into days, hours and minutes
						long total_minutes = time_difference / 1000 / 60;
						// Example: 90,061,000 ms left gives 1501 total minutes, which is 1 minute,
						// 25 hours taken mod 24 as 1 hour, and 1 day.
						long minutes_left = total_minutes % 60;
						long hours_left = (total_minutes / 60) % 24;
						long days_left = ((total_minutes / 60) / 24);
						time_difference_string = days_left
								+ context.getString(R.string.days_left) + " "
								+ hours_left
								+ context.getString(R.string.hours_left) + " "
								+ minutes_left
								+ context.getString(R.string.minutes_left);
						deal.setExpiry_countdown(time_difference_string);
					}
				}
				
				// The symbol comes from the device locale's currency, not from the deal data, and
				// starts with a space so it can be appended right after a price.
				deal.setPrice_currency(" " + Currency.getInstance(Locale.getDefault()).getSymbol());
				
				return deal;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Reached only after a JSONException.
		return null;
	}
	
	/**
	 * Expects deals that still hold raw values: each price must parse as a number, and the
	 * discount gets "-" and "%" added on every call.
	 */
	public void adjustDealsFields(List<Deal> deals)
	{
		for(Deal deal : deals) 
		{
			String given_deal_price = deal.getProduct_price();
			String deal_price = String.format(Locale.getDefault(), "%.2f",
					Double.parseDouble(given_deal_price));
			if (deal_price.contains(",")) {
				if (deal_price.substring(deal_price.lastIndexOf(","))
						.length() == 1)
					deal_price += "0";
				else
					deal_price = deal_price.replace(",00", "");
			} else if (deal_price.contains(".")) {
				if (deal_price.substring(deal_price.lastIndexOf("."))
						.length() == 1)
					deal_price += "0";
				else
					deal_price = deal_price.replace(".00", "");
			}
			deal.setProduct_price(deal_price);
			
			// Only null or "0" selects the fallback; any other old price must parse as a number.
			if (deal.getProduct_price_old() == null || 
					deal.getProduct_price_old()
							.equals("0"))
			{
				deal.setProduct_price_old(context
						.getString(R.string.deal_field_not_available));
				deal.setPrice_discount(context
						.getString(R.string.deal_field_not_available));
			} 
			else
			{
				given_deal_price = deal.getProduct_price_old();
				deal_price = String.format(Locale.getDefault(), "%.2f",
						Double.parseDouble(given_deal_price));
				if (deal_price.contains(",")) {
					if (deal_price.substring(deal_price.lastIndexOf(","))
							.length() == 1)
						deal_price += "0";
					else
						deal_price = deal_price.replace(",00", "");
				} else if (deal_price.contains(".")) {
					if (deal_price.substring(deal_price.lastIndexOf("."))
							.length() == 1)
						deal_price += "0";
					else
						deal_price = deal_price.replace(".00", "");
				}
				deal.setProduct_price_old(deal_price);

				deal.setPrice_discount("-"
						+ deal.getPrice_discount()
						+ "%");
			}

			// Here an empty description also falls back, whereas parseJson keeps it.
			if (deal.getProduct_short_description() == null ||
					deal.getProduct_short_description().equals(""))
				deal.setProduct_short_description(context
						.getString(R.string.deal_field_not_available));

			// When the date is present, the stored date string is kept unchanged and only the
			// countdown is derived from it.
			if (deal.getValid_to_date() == null ||
					deal.getValid_to_date()
							.equals("0000-00-00 00:00:00"))
			{
				deal.setValid_to_date(context
						.getString(R.string.deal_field_not_available));
				deal.setExpiry_countdown(context
						.getString(R.string.deal_field_not_available));
			}
			else
			{
				String time_difference_string;
				
				String date_format = context.getString(R.string.date_format);
				SimpleDateFormat sdf = new SimpleDateFormat(date_format,
						Locale.ENGLISH);
				
				Date expiry_time = null;
				try {
					expiry_time = sdf.parse(deal.getValid_to_date());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				long current_time = Calendar.getInstance()
						.getTimeInMillis();
				long time_difference = (expiry_time == null) ? 0 : expiry_time.getTime()
						- current_time;

				// An end date in another format has no countdown, like a missing one.
				if (expiry_time == null) {
					deal.setExpiry_countdown(context
							.getString(R.string.deal_field_not_available));
				} else if (time_difference < 0) {
					deal.setExpiry_countdown(context.getString(R.string.expired_label));
				} else {
					// total minutes left, then split into days, hours and minutes
					long total_minutes = time_difference / 1000 / 60;
					long minutes_left = total_minutes % 60;
					long hours_left = (total_minutes / 60) % 24;
					long days_left = ((total_minutes / 60) / 24);
					time_difference_string = days_left
							+ context.getString(R.string.days_left) + " "
							+ hours_left
							+ context.getString(R.string.hours_left) + " "
							+ minutes_left
							+ context.getString(R.string.minutes_left);
					deal.setExpiry_countdown(time_difference_string);
				}
			}
			
			deal.setPrice_currency(" " + Currency.getInstance(Locale.getDefault()).getSymbol());
		}
	}
}
