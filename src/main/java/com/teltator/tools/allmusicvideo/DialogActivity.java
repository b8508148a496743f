/*
 * Shows an app promotion built from intent extras: a package, a name, a description and an image
 * link. When OK is tapped, the activity closes itself and opens the store page for that package
 * through a view intent.
 */
package com.teltator.tools.allmusicvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ImageLoader;

public class DialogActivity extends Activity implements View.OnClickListener {

	private Button okButton;
	private TextView appNameView;
	private TextView descriptionView;
	private ImageView thumbnailView;
	private ImageLoader imageLoader;
	private Context context;
	private String imageLink = "";
	private String packageName  = "";
	private String description  = "";
	private String appName ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketing);
		this.context = this;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			packageName = bundle.getString("packageNew");
			appName = bundle.getString("nameApp");
			description = bundle.getString("description");
			imageLink = bundle.getString("linkImage");
		}
		imageLoader = new ImageLoader(context);
		okButton = (Button) findViewById(R.id.bt_ok);
		okButton.setOnClickListener(this);
		thumbnailView = (ImageView) findViewById(R.id.image_thumbnail);
		appNameView = (TextView) findViewById(R.id.tv_appName);
		descriptionView = (TextView) findViewById(R.id.tv_description);
		// Appending "" turns a missing (null) extra into the text "null" rather than passing null
		// to setText.
		appNameView.setText(appName + "");
		descriptionView.setText(description + "");
		imageLoader.displayImage(imageLink, thumbnailView, -1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed, so it opens nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.bt_ok:
			// The store intent still starts after finish(), since the activity stays usable until
			// it is destroyed. With an empty packageName, the URL ends in "id=" with no package.
			finish();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ packageName));
			startActivity(intent);
			break;
		}
	}

}
