/*
 * Shows one labeled value passed in the starting intent. The user can copy "label: value" to the
 * clipboard or share the value through a send chooser, and the screen closes after either button.
 * The content width follows the screen width held in the shared constant data, reduced by a margin
 * that depends on a stored device-size flag. Callers must supply the extras "str_data" and
 * "str_lbl"; a missing value is shown as a single space.
 */
package com.galvolix.memory.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.memory.cache.data.M_B_Constant_Data;

public class DS_Share_Copy extends Activity{
	
	private Button btn_Copy,btn_Share;
	private String str_data,str_lbl;
	private TextView lbl_androiddata,txt_androiddata;
	private LinearLayout ll_share_main;
	
	private SharedPreferences preferences;
	
	private int devicesize_flag,new_width;
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.ds_share_copy);
	  preferences = PreferenceManager.getDefaultSharedPreferences(this);
	  devicesize_flag = preferences.getInt("devicesize_flag",2);
	  
		// Flags 1 and 2 (2 is the default) subtract 50 on screens narrower than 480 and 100
		// otherwise; for example, a width of 720 gives 620 and a width of 320 gives 270.
		if (devicesize_flag == 2 || devicesize_flag == 1) {
			
			if(M_B_Constant_Data.screenwidth<480){
				new_width = M_B_Constant_Data.screenwidth-50;
			}else{
			new_width = M_B_Constant_Data.screenwidth-100;
			}
			
		} else {
			new_width = M_B_Constant_Data.screenwidth-100;
		}
	  
	  ll_share_main=(LinearLayout) findViewById(R.id.ll_share_main);
	  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new_width, LinearLayout.LayoutParams.WRAP_CONTENT);
	  ll_share_main.setLayoutParams(layoutParams);
	  btn_Copy=(Button)findViewById(R.id.btn_Copy);
	  btn_Share= (Button)findViewById(R.id.btn_Share); 
	  
	  
	  Intent intdata=getIntent();
	  // getExtras returns null when the intent carries no extras, and the getString calls would
	  // then throw, so starters must supply both keys.
	  Bundle bndledata=intdata.getExtras();
	  str_data=bndledata.getString("str_data");
	  str_lbl=bndledata.getString("str_lbl");

	  
	  lbl_androiddata=(TextView)findViewById(R.id.lbl_androiddata);
	  txt_androiddata=(TextView)findViewById(R.id.txt_androiddata);
	  
	  lbl_androiddata.setTypeface(M_B_Constant_Data.font_style(this,M_B_Constant_Data.font_COPRGTB));
	  txt_androiddata.setTypeface(M_B_Constant_Data.font_style(this,M_B_Constant_Data.font_COPRGTL));
	  
	  lbl_androiddata.setText(str_lbl);
	  
	  if(str_data!=null){
	  txt_androiddata.setText(str_data);
	  }else{
		  // Replaced with a space so that neither the copied text nor the share body contains
		  // null.
		  str_data = " ";
		  txt_androiddata.setText(" ");
	  }
	  
	  
	  btn_Copy.setOnClickListener(new View.OnClickListener () {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			try {	            
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		    // Uses the older text clipboard API; the copied text is the label, a colon and a
		    // space, then the value.
		    clipboard.setText(str_lbl+": "+str_data);
		    Toast.makeText(DS_Share_Copy.this, getResources().getString(R.string.Copied)+" "+str_lbl+": "+str_data+getResources().getString(R.string.to_clipboard),
		    Toast.LENGTH_SHORT).show();
		    }catch (Exception e) {
		    	// Any failure while getting or writing the clipboard shows a retry message instead
		    	// of crashing.
		    	Toast.makeText(DS_Share_Copy.this,getResources().getString(R.string.not_copied_Try_again), Toast.LENGTH_SHORT).show();
			}
			// finish runs whether or not the copy succeeded.
			finish();		}
	});
	  
	   btn_Share.setOnClickListener(new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			
			Intent email = new Intent(
					android.content.Intent.ACTION_SEND);
			email.setType("text/plain");

			email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			email.putExtra(
					android.content.Intent.EXTRA_SUBJECT," "+ str_lbl + " ");

			email.putExtra(android.content.Intent.EXTRA_TEXT,
					str_data);
			try {
				// If no app accepts the send, ActivityNotFoundException is caught and ignored, and
				// the screen still closes below.
				startActivity(Intent.createChooser(email, "Send Message..."));
			} catch (ActivityNotFoundException ex) {

			}
			finish();
		}
	});
	   

}
}
