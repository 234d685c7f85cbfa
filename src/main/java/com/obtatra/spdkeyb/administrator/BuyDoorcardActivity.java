/*
 * Information screen: it shows a title and the layout's explanation text with two ranges of
 * characters coloured blue, and its only button closes it.
 */
package com.obtatra.spdkeyb.administrator;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.tools.ExitApplication;

public class BuyDoorcardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buydoorcard);
		ExitApplication.getInstance().addActivity(this);
		TextView layout_name=(TextView)findViewById(R.id.layout_name);
		layout_name.setText(this.getResources().getString(R.string.buy_door_cardstr));
		LinearLayout refresh_bt=(LinearLayout)findViewById(R.id.refresh_bt);
		// The title bar's refresh button has no use here, so it is hidden but still takes up its
		// space.
		refresh_bt.setVisibility(View.INVISIBLE);
		TextView view=(TextView)findViewById(R.id.version_number);
		TextView explain_string=(TextView)findViewById(R.id.explain_string);
        SpannableStringBuilder builder = new SpannableStringBuilder(explain_string.getText().toString());  
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
        ForegroundColorSpan redSpan_two = new ForegroundColorSpan(Color.BLUE); 
        // Colours characters 15 to 18 and 20 to 23 (the end index is exclusive) of the layout
        // text; both spans use Color.BLUE, and the text must be at least 24 characters long or
        // setSpan throws.
        builder.setSpan(blueSpan, 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        builder.setSpan(redSpan_two, 20, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
        explain_string.setText(builder);  
	}
	public void ButtonClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.return_bt:
			finish();
			break;
		}
	}

}
