/*
 * Shows the login screen: a button that starts Facebook login through TobitLoginManager, a header
 * that expands or collapses a content section while rotating an arrow, and a progress bar other
 * code can fade in or out. Creating the activity builds a new TobitLoginManager, which stores this
 * activity in that manager's static context. Any activity result is forwarded to the Facebook
 * UiLifecycleHelper, after which the screen closes.
 */
package com.Renrivo.android.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.sdk.R;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.utils.ViewUtils;
import com.facebook.UiLifecycleHelper;

public class LoginActivity extends Activity
{
	private ProgressBar m_pbLoginProgressBar;
	private TobitLoginManager m_tobitLoginManager;
	private UiLifecycleHelper m_uiLifecycleHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		
		final TextView tvLoginDescriptionPart2 = (TextView)findViewById(R.id.tvLoginDescriptionPart2);
		final ImageView ivLoginLockIcon = (ImageView)findViewById(R.id.ivLoginLockIcon);
		// Html.fromHtml lets the string resource carry markup such as bold text instead of plain
		// characters.
		tvLoginDescriptionPart2.setText(Html.fromHtml(getResources().getString(R.string.com_Renrivo_android_sdk_login_description_part2)));
		
		final Button btnLogin = (Button)findViewById(R.id.btnLogin);
		m_pbLoginProgressBar = (ProgressBar)findViewById(R.id.pbLoginProgressBar);
		final ImageView ivThinOrder_Pfeil = (ImageView)findViewById(R.id.ivThinOrder_Pfeil);
		final RelativeLayout rlHeader = (RelativeLayout)findViewById(R.id.rlHeader);
		final LinearLayout llContentSection = (LinearLayout)findViewById(R.id.llContentSection);
		
		// SRC_ATOP recolours only the icon's opaque pixels, keeping its shape.
		ivLoginLockIcon.setColorFilter(getResources().getColor(R.color.Percent30), PorterDuff.Mode.SRC_ATOP);
		
		m_pbLoginProgressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
		
		

		ivThinOrder_Pfeil.setColorFilter(getResources().getColor(R.color.Percent80));
		
		// The manager's fields are static, so this replaces the context and FacebookManager for
		// every TobitLoginManager in the process.
		m_tobitLoginManager = new TobitLoginManager(this);
		// Of the helper's lifecycle methods, only onActivityResult is forwarded in this class.
		m_uiLifecycleHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		
		
		btnLogin.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Disabling the button blocks a second login while one is pending; nothing in this
				// class enables it again, because the activity finishes on the result.
				btnLogin.setEnabled(false);
				m_tobitLoginManager.login(LoginActivity.this);
			}
	    });
		
		rlHeader.setOnClickListener(new View.OnClickListener() 
	    {
	    // Animation on expand view.
			public void onClick(View v)
			{
				// Visibility is the only state used, so the arrow angle follows whichever way the
				// section is toggled.
				if (llContentSection.getVisibility() == View.VISIBLE) 
				{
					ViewUtils.collapse(llContentSection);
					
					// Rotates around the image centre from 90 back to 0 degrees; fill-after keeps
					// the final angle, because the animation does not change the view's own
					// rotation.
					RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
					ra.setDuration(500);
					ra.setFillEnabled(true);
					ra.setFillAfter(true);
					ivThinOrder_Pfeil.startAnimation(ra); 
				} 
				else 
				{
					ViewUtils.expand(llContentSection);
				
					// The opposite turn, 0 to 90 degrees, so a turned arrow marks an expanded
					// section.
					RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
					ra.setDuration(500);
					ra.setFillEnabled(true);
					ra.setFillAfter(true);
					ivThinOrder_Pfeil.startAnimation(ra); 
				}
			}
	    });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The helper must see the result first so the Facebook session can finish before finish()
		// closes the screen, whatever the request or result code.
		m_uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	/**
	 * Public so that code holding the activity can signal work in progress; the view becomes
	 * visible first, then fades in.
	 */
	public void showProgressBar()
	{
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    m_pbLoginProgressBar.setVisibility(View.VISIBLE);
	    m_pbLoginProgressBar.setAnimation(anim);
	}
	
	public void hideProgressBar()
	{
		Animation anim = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
	    // GONE also releases the bar's layout space, unlike INVISIBLE.
	    m_pbLoginProgressBar.setVisibility(View.GONE);
	    m_pbLoginProgressBar.setAnimation(anim);
	}
}
