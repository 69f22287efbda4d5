/*
 * A row view for the combine screen showing one CheckItem's name, phone number and picture, with a
 * checkbox and an icon shown once combining is done. The constructor inflates the layout, looks up
 * the child views, starts the checkbox checked and attaches the caller's listener. initItemMessage
 * binds the item and must run before setIsChecked, which writes into it. Setters that take a
 * Drawable set the picture's background, while those taking a Bitmap or bytes set its foreground
 * image.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.lps.cloud.sync.row.R;

public class CheckItemLayout extends LinearLayout {
	private ImageView accountPic;
	private TextView accountName;
	private CheckItem checkItem;
	private TextView accountPhoneNumber;
	private static final String TAG = "CheckItemLayout";
	private CheckBox checkBox; 
	private ImageView combinedIcon;
	
	
	public CheckItemLayout(Context context,CompoundButton.OnCheckedChangeListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.new_check_item_layout, this);
		
		accountPic = (ImageView) findViewById(R.id.user_icon);
		accountName = (TextView) findViewById(R.id.user_name);
		accountPhoneNumber = (TextView) findViewById(R.id.user_phoneNumber);
		checkBox = (CheckBox) findViewById(R.id.contact_check);
		// Checked before the listener is attached, so this initial state fires no callback.
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(listener);
		combinedIcon = (ImageView)findViewById(R.id.combined_icon);
		
	}
	public void setIsChecked(boolean isChecked){
		// Only updates the model; the checkbox itself is not changed.
		checkItem.setIsCheacked(isChecked ? 1 : 0);//如果true则设置CheckItem为1
	}
	
	public void hideCheckbox(){
		// INVISIBLE keeps the checkbox's space, so row layout does not shift.
		checkBox.setVisibility(View.INVISIBLE); 
	}

	public CheckItem getCheckItem() {
		return checkItem;
	}
	
	public void initItemMessage(CheckItem checkItem){
		
		
		// Clears any earlier background so a failed decode below leaves no old picture.
		accountPic.setBackgroundDrawable(null);
		this.checkItem = checkItem;
		accountName.setText(checkItem.getUserName());
		accountPhoneNumber.setText(checkItem.getPhoneNumber());
		// Only unchecks; an item marked 1 keeps the checked state set in the constructor.
		if(checkItem.getIsCheacked() != 1){
			checkBox.setChecked(false);
		}
		if(checkItem.getImage() != null){
	    	try {
		    	byte[] imageByte = checkItem.getImage();
		    	int imageLength = imageByte.length;
		    	Log.i(TAG, checkItem.getUserName()+"的图片大小:"+imageLength);
		    	// Image bytes become a square 60 by 60 thumbnail; decode errors are caught and the
		    	// picture stays cleared.
		    	Bitmap bitMap = ScalingUtilities.createSquareScaledThumbnail(imageByte, ScalingUtilities.ScalingLogic.FIT, 60,60);
		    	accountPic.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} catch (Exception  e) {
				e.printStackTrace();
			}
	    }else{
	    	// Items without an image get the default icon.
	    	accountPic.setBackgroundResource(R.drawable.combine_iv_icon);
	    }
	}
	public void showFinished(){
		combinedIcon.setVisibility(View.VISIBLE);
	}
	public void setImage(byte[] imageStream){
		accountPic.setImageBitmap(BitmapFactory.decodeByteArray(imageStream, 0, imageStream.length));
	}
	
	public void setAccountName(String name){
		accountName.setText(name);
	}
	
	public void setAccountPic(Drawable drawable){
		accountPic.setBackgroundDrawable(drawable);
	}

	public void setAccountPic(Bitmap bitmap){
		accountPic.setImageBitmap(bitmap);
	}
	
	public void setAccountPhoneNumber(String phoneNumber){
		accountPhoneNumber.setText(phoneNumber);
	}
	
}
