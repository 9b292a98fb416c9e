/*
 * Binds Deal objects to list rows with the view-holder pattern. A new row view has its children
 * looked up once and stored in its tag, and a recycled row reuses them. Each bind fills the text
 * fields and chooses between two styles twice: whether the old price equals the "not available"
 * resource string, and whether the countdown equals the expired label. It then asks Picasso to
 * load two images tagged with the context. The list view reference lets callers scroll to a
 * position.
 */
package com.app.multideal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CustomDealAdapter extends ArrayAdapter<Deal> {

	/**
	 * Context handed to Picasso, both for loading and as the request tag.
	 */
	Context context;
	List<Deal> deals_list;
	/**
	 * Reassigned on every getView call, so it holds only the holder of the row currently being
	 * bound.
	 */
	ViewHolder viewHolder;
	
	ListView deal_list_view;

	public CustomDealAdapter(Context context, int text_view_resource_id, List<Deal> deals_list, ListView deal_list_view) {
		
		super(context, text_view_resource_id, deals_list);
		
		this.context = context;
		this.deal_list_view = deal_list_view;
		this.deals_list = deals_list;
		
		this.viewHolder = null;
	}
	
	@Override
	public View getView(int position, View convert_view, ViewGroup parent) {
		
		Deal local_deal = getItem(position);
		
		// No recycled view is available, so a new row is inflated and its child views are looked
		// up once.
		if(convert_view == null) {
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convert_view = inflater.inflate(R.layout.deal_template, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.product_id = (TextView) convert_view.findViewById(R.id.product_id);
			viewHolder.product_name = (TextView) convert_view.findViewById(R.id.product_name);
			viewHolder.product_price = (TextView) convert_view.findViewById(R.id.product_price);
			viewHolder.product_price_old = (TextView) convert_view.findViewById(R.id.product_price_old);
			viewHolder.price_discount = (TextView) convert_view.findViewById(R.id.price_discount);
			viewHolder.valid_to_date = (TextView) convert_view.findViewById(R.id.valid_to_date);
			viewHolder.deal_view = (CustomImageView) convert_view.findViewById(R.id.deal_view);
			viewHolder.program_image = (ImageView) convert_view.findViewById(R.id.program_image);
			// The expiry prefix is read from resources once per inflated row and reused on each
			// rebind.
			viewHolder.expiry_date = getContext().getString(R.string.expiry_date);
			
			// Storing the holder in the tag lets recycled rows skip every findViewById call.
			convert_view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convert_view.getTag();
		}
		
		viewHolder.product_id.setText(local_deal.getProduct_id());
		viewHolder.product_name.setText(Html.fromHtml(local_deal.getProduct_name()));
		viewHolder.product_price.setText(local_deal.getProduct_price() + local_deal.getPrice_currency());
		// A deal without an old price carries exactly the "not available" resource string, so this
		// field must not be null when the row is bound.
		if (!local_deal.getProduct_price_old().equals(getContext().getString(R.string.deal_field_not_available))) {
			viewHolder.product_price_old.setText(local_deal.getProduct_price_old() + local_deal.getPrice_currency());
			// Rows are recycled, so strike-through is set here and explicitly cleared in the other
			// branch; otherwise a row reused for a deal without an old price would keep the line.
			viewHolder.product_price_old.setPaintFlags(viewHolder.product_price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.price_discount.setText(local_deal.getPrice_discount());
		} else {
			viewHolder.product_price_old.setText(getContext().getString(R.string.deal_field_not_available));
			viewHolder.price_discount.setText(getContext().getString(R.string.deal_field_not_available));
			viewHolder.product_price_old.setPaintFlags(viewHolder.product_price_old.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		// Both branches set typeface, size, scale and color, because a recycled row may still
		// carry the expired styling of an earlier deal.
		if (local_deal.getExpiry_countdown().equals(getContext().getString(R.string.expired_label))) {
			viewHolder.valid_to_date.setText(getContext().getString(R.string.expired_label));
			viewHolder.valid_to_date.setTypeface(null, Typeface.BOLD);
			viewHolder.valid_to_date.setTextSize(16);
			viewHolder.valid_to_date.setTextScaleX(1.1f);
			viewHolder.valid_to_date.setTextColor(getContext().getResources().getColor(R.color.multideal_red));
		} else {
			// With a countdown of "2 days", the text is the expiry prefix, one space, then "2
			// days".
			String expiry_day = viewHolder.expiry_date + " " + local_deal.getExpiry_countdown();
			viewHolder.valid_to_date.setText(expiry_day);
			viewHolder.valid_to_date.setTypeface(null, Typeface.NORMAL);
			viewHolder.valid_to_date.setTextSize(15);
			viewHolder.valid_to_date.setTextScaleX(1.0f);
			viewHolder.valid_to_date.setTextColor(getContext().getResources().getColor(R.color.multideal_grey_40));
		}
		// Each image view shows the loading drawable until its request finishes and the failure
		// drawable if the load fails; tagging by context groups all of this screen's requests
		// under one tag.
		try {
			Picasso.with(context)
			.load(local_deal.getProgram_image_url())
			.placeholder(R.drawable.loading_deal)
			.tag(context)
			.error(context.getResources().getDrawable(R.drawable.loading_deal_failed))
			.into(viewHolder.program_image);
			
			Picasso.with(context)
			.load(local_deal.getProduct_image_url())
			.placeholder(R.drawable.loading_deal)
			.tag(context)
			.error(context.getResources().getDrawable(R.drawable.loading_deal_failed))
			.into(viewHolder.deal_view);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convert_view;
	}
	
	/**
	 * Inner holder whose fields are filled once per inflated row and then reused on each bind.
	 */
	public class ViewHolder {
		public TextView product_id, product_name, product_price, product_price_old, price_discount, valid_to_date;
		public String expiry_date;
		
		public CustomImageView deal_view;
		public ImageView program_image;
	}
	
	/**
	 * Scrolls the stored list view so the given position is selected.
	 */
	public void goToPosition(int start_deal_position) {
		deal_list_view.setSelection(start_deal_position);
	}

	public ListView getDeal_list_view() {
		return deal_list_view;
	}

	public void setDeal_list_view(ListView deal_list_view) {
		this.deal_list_view = deal_list_view;
	}
	
}
