/*
 * Backs a list of operation lines held in a JSONArray, each line a JSON object. getView runs each
 * object through TableTrans.rowTrans and fills the row's TextViews by using each view's content
 * description as the JSON key. Each row also gets a boom menu with two buttons: one copies the
 * line back into the host activity's edit fields and removes it, the other only removes it.
 * updateTotals recomputes the footer after setDataSource, add and removeFromArray. The context
 * must be an Activity whose layout contains the footer views and the itemName, quantity, price and
 * vat fields, because the code casts it and looks these views up by ID.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplexOperationsAdapter extends BaseAdapter {

	/**
	 * Replaced wholesale by setDataSource and removeFromArray, so outside references to the old
	 * array stop tracking the list.
	 */
	private JSONArray source;
	private Context context;
	
	public ComplexOperationsAdapter(Context ctx) 
	{
		context = ctx;
		source = new JSONArray();
	}

	/**
	 * Refreshes only the footer; notifyDataSetChanged is not called here.
	 */
	public void setDataSource(JSONArray dataSource) 
	{
		source = dataSource;
		updateTotals();
	}
	
	/**
	 * Returns null when the index is out of range, since JSONArray.get then throws JSONException.
	 */
	public JSONObject getData(int position)
	{
		JSONObject object = null;
		try 
		{
			object = (JSONObject) source.get(position);
		} 
		catch (JSONException e) 
		{
		}
		return object;
	}

	@Override
	public int getCount() 
	{
		return source.length();
	}

	@Override
	public Object getItem(int position)
	{
		Object item;
		try 
		{
			item = source.get(position);
		}
		catch (JSONException e) 
		{
			item = null;
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		JSONObject data;
		
		try 
		{
			data = (JSONObject) source.get(position);
			// If reading or transforming fails, data becomes an empty object, so every bound
			// TextView below is set to "".
			data = TableTrans.rowTrans("complex_operations_row", data);
		}
		catch(Exception e) 
		{
			data = new JSONObject();
		}

		// Recycled views keep their previous state, so each property below is set in both branches
		// to overwrite what the earlier position left behind.
		if (convertView == null) {  // if it's not recycled, initialize some attributes
		    LayoutInflater inflater = LayoutInflater.from(context);
		    convertView = inflater.inflate(R.layout.listview_row_complex_operations, parent, false);
		}
				
		if (App.Status.OpComplexWithVAT == false)
		{
			convertView.findViewById(R.id.priceWithVat).setVisibility(View.GONE);
		}
		else {
			convertView.findViewById(R.id.priceWithVat).setVisibility(View.VISIBLE);
		}

		// fill every TextView (up to three nesting levels) whose content description names a data key
		int childcount = asLinearLayout(convertView).getChildCount();
		for (int i = 0; i < childcount; i++)
		{
			View child = asLinearLayout(convertView).getChildAt(i);
			// Exact class-name match, so subclasses of LinearLayout are treated as leaves and not
			// searched.
			if (child.getClass().getName().equals("android.widget.LinearLayout")) 
			{
				int subchildcount = ((LinearLayout)child).getChildCount();
				for (int j = 0; j < subchildcount; j++)
				{
					View subchild = ((LinearLayout)child).getChildAt(j);
					if (subchild.getClass().getName().equals("android.widget.LinearLayout")) 
					{
						int subsubchildcount = ((LinearLayout)subchild).getChildCount();
						for (int k = 0; k < subsubchildcount; k++)
						{
							View subsubchild = ((LinearLayout)subchild).getChildAt(k);
							if (subsubchild.getContentDescription() != null)
							{
								String key = subsubchild.getContentDescription().toString();
								try {
									((TextView)subsubchild).setText(data.getString(key));
									}
								catch (JSONException e) {
									((TextView)subsubchild).setText("");
									}
							}
						}
					}
					else {
						if (subchild.getContentDescription() != null)
						{
							String key = subchild.getContentDescription().toString();
							try {
								((TextView)subchild).setText(data.getString(key));
								}
							catch (JSONException e) {
								((TextView)subchild).setText("");
								}
						}
					}
				}
			} 
			else {
				if (child.getContentDescription() != null)
				{
					String key = child.getContentDescription().toString();
					try {
						((TextView)child).setText(data.getString(key));
						}
					catch (JSONException e) {
						((TextView)child).setText("");
						}
				}
			}
		}
		
		// Alternates row colours by index: even positions such as 0 and 2 use the first colour,
		// odd ones the second.
		if (position % 2 == 0) 
		{
			asLinearLayout(convertView).setBackgroundColor(Color.parseColor("#E0E8F4"));
		}
		else
		{
			asLinearLayout(convertView).setBackgroundColor(Color.parseColor("#F2F2F2"));
		}
		
		BoomMenuButton bmb1 = (BoomMenuButton) convertView.findViewById(R.id.bmb1);
		// In OpMode 2 the row menu is hidden, so the rows cannot be edited or removed.
		if (App.Status.OpMode == 2) 
		{
			bmb1.setVisibility(View.GONE);
		}
		else 
		{
			bmb1.setVisibility(View.VISIBLE);
		}
		
		bmb1.setOnBoomListener(new OnBoomListener() {
			
			@Override
			public void onClicked(int index, BoomButton boomButton) {
			}
			
			@Override
			public void onBoomWillShow() {
			}
			
			@Override
			public void onBoomWillHide() {
			}
			
			@Override
			public void onBoomDidShow() {
			}
			
			@Override
			public void onBoomDidHide() {
			}
			
			@Override
			public void onBackgroundClick() {
			}
		});
		
		// Both placements lay out two buttons, matching the two builders added below; the builder
		// order sets each button's index.
		bmb1.setButtonPlaceEnum(ButtonPlaceEnum.SC_2_1);
		bmb1.setPiecePlaceEnum(PiecePlaceEnum.DOT_2_1);
		// Without clearing, a recycled row would keep the builders from its earlier binding and
		// gain two more each time it is bound.
		bmb1.clearBuilders();
		
		int padPx = TOOLS.dpToPixels(10F, context);
		
		// Copied into a final local because data is reassigned above and the anonymous listener
		// can only capture a final variable.
		final JSONObject finalData = data;
		OnBMClickListener modListener = null;
		try 
		{
			modListener = new OnBMClickListener() 
			{
				@Override
				public void onBoomButtonClick(int index) {
					// Looked up in the host activity at click time, not in the row.
					EditText itemName = (EditText) ((Activity)context).findViewById(R.id.itemName);
					EditText quantity = (EditText) ((Activity)context).findViewById(R.id.quantity);
					EditText price = (EditText) ((Activity)context).findViewById(R.id.price);
					EditText vat = (EditText) ((Activity)context).findViewById(R.id.vat);	
					
					try 
					{
						itemName.setText(finalData.getString("itemName"));
						itemName.setTag(finalData.getString("itemId"));
						itemName.setTag(finalData);
						quantity.setText(finalData.getString("quantity"));
						
						Float priceF = Float.parseFloat(finalData.getString("price"));
						Float vatRateF = Float.parseFloat(finalData.getString("vatRate"));
						// Example: price "10" and vatRate "19" give 10 × 1.19 = 11.9; rounding
						// 1190 / 100 shows "11.9" in the price field.
						Float priceWithVat = priceF * (1 + vatRateF/100);
						
						price.setText(Float.toString(Math.round(priceWithVat*100)/100f)); 
						vat.setText(finalData.getString("vatRate"));									
						// The line is removed only after every field has been filled; if any read
						// or parse throws first, the line stays in the list and the form may be
						// partly filled.
						removeFromArray(position);
						// removeFromArray replaces source and updates the footer but does not
						// notify the list, so the redraw is requested here.
						notifyDataSetChanged();
					}
					catch (Exception e1) 
					{
					}	
				}
			};
		}
		catch (Exception e) 
		{
		}
		
		bmb1.addBuilder(new TextOutsideCircleButton.Builder().listener(modListener)
				.normalImageDrawable(
						new IconDrawable(context, IoniconsIcons.ion_ios_settings)
							.color(Color.WHITE).sizeDp(10)
					)
				.normalText("Modifică").imagePadding(
						new Rect(padPx,padPx,padPx,padPx)
				));
		
		bmb1.addBuilder(new TextOutsideCircleButton.Builder().listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
				// position is the index captured when the row was bound, and removal rebuilds
				// source, so it must still match the row being shown.
				removeFromArray(position);
				notifyDataSetChanged();
            }})
        .normalImageDrawable(
                    new IconDrawable(context, IoniconsIcons.ion_ios_trash_outline)
                      .color(Color.WHITE).sizeDp(10)
                )
        .normalText("Șterge").imagePadding(
                    new Rect(padPx,padPx,padPx,padPx)
                ));
		
    	
		return convertView;
	}

	/**
	 * Counts every line, even if summing stops early. value is the sum of the "value" fields.
	 * total adds VAT to each line, and vat is total minus value.
	 */
	void updateTotals()
	{
		TextView records = (TextView) ((Activity)context).findViewById(R.id.footerRecords);
		TextView value = (TextView) ((Activity)context).findViewById(R.id.footerValue);
		TextView vat = (TextView) ((Activity)context).findViewById(R.id.footerVat);
		TextView total = (TextView) ((Activity)context).findViewById(R.id.footerTotal);
		
		int norecords = source.length();
		double dvalue = 0;
		double dvat = 0;
		double dtotal = 0;
		try 
		{
			for (int i = 0; i < source.length(); i++)
			{
				JSONObject position = (JSONObject) source.get(i);
				TableTrans.rowTrans("complex_operations_row", position);
				// A missing or non-numeric field ends the loop, so the footer shows the sums of
				// the lines before the failing one.
				double posvalue = Double.parseDouble(position.getString("value"));
				dvalue += posvalue;
				
				// Example: value 100 at vatRate 19 gives withVat 119, adding 119 to the total and
				// 19 to the VAT.
				double withVat = posvalue * (1 + Double.parseDouble(position.getString("vatRate")) / 100);				
				dtotal += withVat;
				dvat += withVat - posvalue;
			}
		}
		catch (Exception e) 
		{
		}
		
		// The count suffix is singular only for exactly one line; zero and two or more use the
		// plural form.
		records.setText(Integer.toString(norecords) + ((norecords == 1) ? " articol" : " articole"));
		value.setText("valoare " + TOOLS.nf(dvalue));
		vat.setText("tva " + TOOLS.nf(dvat));
		total.setText("total " + TOOLS.nf(dtotal));
	}

	public void add(JSONObject values )
	{
		// Appended to the end of the current array in place, unlike removal, which builds a new
		// array.
		source.put(values);
		notifyDataSetChanged();
		updateTotals();
	}
	
	/**
	 * Copies every line except position into a new array; an index outside 0..length-1 removes
	 * nothing but still recomputes the totals.
	 */
	private void removeFromArray(int position)  
	{
	    JSONArray output = new JSONArray();
	    int len = source.length();
	    for (int i = 0; i < len; i++)
	    { 
	        if (i != position)
	        {
	            try {
					output.put(source.get(i));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
	        }
	    }

		source = output;
		updateTotals();
	}
	
    /**
     * Assumes the inflated row's root view is a LinearLayout; any other root throws
     * ClassCastException.
     */
    private LinearLayout asLinearLayout(View view)
    {
    	return (LinearLayout)view;
    }

}
