/*
 * Shows the open-source notice from a string resource as HTML with clickable links and a title in
 * the ActionBar; the up arrow closes it.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;

/**
 * Zeigt die verwendeten Open-Source-Projekte und ihre Lizenzen.
 */
public class OpenSourceInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source_info);

		// The ActionBar can be absent, depending on the theme, so the title is set only when one
		// exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.title_opensourcelicence));
		}

		TextView tvInfo = (TextView) findViewById(R.id.tvOpenSourceInfo);
		// Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod makes
		// its links respond to taps.
		tvInfo.setText(Html.fromHtml(getString(R.string.open_source_licences)));
		tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
