/*
 * Shows the about screen. onCreate inflates the layout, sets up the toolbar and fills the address
 * line from two string resources. onResume sets the version text from AppStatus each time the
 * screen returns to the front, relying on versionText having been looked up in onCreate, which the
 * lifecycle always runs first. Selecting the home item opens MainActivity, and the other lifecycle
 * callbacks only log.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppStatus;
import app.util.LicenseHelper;

public class AboutActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private TextView versionText, addressText;

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		} catch (Throwable t) {
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
				alertDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
				alertDialog.setButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// The empty listener means the button only dismisses the dialog.
							@Override public void onClick(DialogInterface dialog, int which) { }
						});
				alertDialog.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("AboutActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setupToolbar();

		// Only looked up here; its text is filled in onResume.
		versionText = (TextView) findViewById(R.id.textView_about_version);

		addressText = (TextView) findViewById(R.id.textView_adress);
		// The label and the address come from separate resources and are joined with no separator.
		addressText.setText(getResources().getString(R.string.adress)
				+ getResources().getString(R.string.feedback_mail_address));
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i("AboutActivityDestroy", "This Activity was destroyed");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; goto parent activity.
				Intent browserIntent = new Intent(this, MainActivity.class);
				// CLEAR_TOP removes the activities stacked above an existing MainActivity in the
				// task, so this screen is dropped instead of being kept beneath it.
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(browserIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.i("AboutActivityPause", "This Activity was paused");
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.i("AboutActivityResume", "This Activity was resumed");

		LicenseHelper.isUnlockedByUltimate(getApplicationContext());

		versionText.setText(AppStatus.getInstance(this).getAppVersion());
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.i("AboutActivityStop", "This Activity was stopped");
	}
}
