/*
 * Lets the user submit a new shared clip from an alert, or edit an existing clip's title,
 * description and category, then hands the outcome back to the calling screen. onCreate picks the
 * mode from the launch extras: a "clipId" extra selects edit (mode 1), otherwise create (mode 0),
 * which starts AlertUrlTask at once. The header's Done action runs CreateClipTask or EditClipTask
 * according to mode. CreateClipTask polls the shared isAlertReady flag, which AlertUrlTask sets
 * when it ends, before it calls the server. Both tasks send selectedCategoryId with the typed
 * texts and put the category, title and description in the activity result.
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import a5.Analytics;
import a5.AppConfig;

import com.pelvilor.manythingviewer.R;

import db.HeaderBar;

import k9.TransparentOverlayClickListener;
import k9.InfoIconClickListener;
import k9.InitViewRunnable;
import k9.HomeActivity;

import ka.AppSession;
import ka.ClipInfo;
import ka.HttpClient;
import ka.ImageLoaders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v8.StatusMonitor;

public class ActivityPublicClipCreation extends HomeActivity {

	public int initialIndex = -1;
	/**
	 * Clip bounds in milliseconds, read from the "startt" and "endt" extras; AlertUrlTask divides
	 * them by 1000 for its query, while EditClipTask and CreateClipTask send them in milliseconds.
	 */
	public long startTime;

	public long endTime;

	public EditText editClipTitle;

	public TextView selectCategoryText;

	public RelativeLayout suggestCategoryLayout;
	public EditText editNewCategory;
	public View divider;

	public String title;
	public String description;

	public EditText editClipDescription;

	public LinearLayout categoryContainer;
	public HorizontalScrollView categoryScrollView;

	public boolean isSubmitting = false;

	/**
	 * In edit mode, when no category id matches, the child at categoryIndex - 1 is clicked
	 * instead.
	 */
	public int categoryIndex;

	public int mode;
	// 0 = create clip
	// 1 = edit clip

	public HeaderBar headerBar;

	public ImageView eventImage;
	public ImageView infoIcon;

	// Transparent Overlay
	public RelativeLayout transparentOverlay;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		Analytics.logButton("submit_clip_cancel_b");
	}

	public String uid;
	public String logger;

	public String stillUrl;

	public String clipId;
	public String initialCategoryId;
	public int favourite;
	/**
	 * Sent as categoryId by both tasks and returned in the result; when isNewCategory is set,
	 * CreateClipTask replaces it with the id the server gives the new category.
	 */
	public String selectedCategoryId;

	/**
	 * When true, CreateClipTask first creates a category named from editNewCategory, and stops
	 * with an alert if that name is empty.
	 */
	public boolean isNewCategory;

	public long alertId;
	/**
	 * Volatile because AlertUrlTask writes it on the UI thread while CreateClipTask's background
	 * thread reads it in a loop; without volatile that loop might not see the change. It stays
	 * false in edit mode, where nothing reads it.
	 */
	public volatile boolean isAlertReady = false;
	/**
	 * Chooses AppConfig.romOffsetSeconds over AppConfig.offsetSeconds when shifting the start time
	 * back.
	 */
	public boolean isRom;

	public boolean isLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Typeface TF_MEDIUM = eb.AppUtils.getTypeface(0);
		Typeface TF_ROBOTO_LIGHT = eb.AppUtils.getTypeface(1);
		Typeface TF_ROBOTO_REGULAR = eb.AppUtils.getTypeface(2);

		// The check runs before super.onCreate, but its result is only acted on afterwards, so
		// super.onCreate is called on every path, as Android requires.
		boolean skipCreate = preventCreation();

		super.onCreate(savedInstanceState);

		if (skipCreate) return;

		setContentView(R.layout.activity_public_clip_creation);

		headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		headerBar.setMode(0);
		if (headerBar.rightButton != null)
			headerBar.rightButton.setTypeface(TF_MEDIUM);
		String cancelText = eb.AppUtils.getLocalizedString(this, R.string.cancel);
		if (headerBar.quitButton != null)
			headerBar.quitButton.setText(cancelText);
		String doneText = eb.AppUtils.getLocalizedString(this, R.string.done);
		if (headerBar.rightButton != null)
			headerBar.rightButton.setText(doneText);
		headerBar.setQuitButtonVisibility(View.GONE);
		headerBar.setProfileButtonVisibility(View.GONE);
		if (headerBar.rightButton != null)
			headerBar.rightButton.setVisibility(View.VISIBLE);
		// Each press starts a fresh task; in create mode CreateClipTask hides the Done button
		// until it ends, so it cannot be started twice at once.
		headerBar.actionListener = new HeaderBar.HeaderActionListener() {
			@Override
			public void onAction() {
				if (mode == 0) {
					JSONObject event = StatusMonitor.EventFactory.create("ui");
					try {
						event.getJSONObject("value").put("action", "share_screen_send_button");
					} catch (JSONException e) {
						// the event is sent without the action
					}
					getStatusMonitor().sendEvent(event, true);
					Analytics.logButton("submit_clip_done_b");
					new CreateClipTask().execute();
				}
				if (mode == 1) {
					Analytics.logButton("submit_clip_done_b");
					new EditClipTask().execute();
				}
			}
		};

		RelativeLayout activityLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		selectCategoryText = (TextView) findViewById(R.id.selectCategoryText);
		categoryContainer = (LinearLayout) findViewById(R.id.categoryContainer);
		categoryScrollView = (HorizontalScrollView) findViewById(R.id.categoryScrollView);

		editClipTitle = (EditText) findViewById(R.id.editClipTitle);
		editClipDescription = (EditText) findViewById(R.id.editClipDescription);

		suggestCategoryLayout = (RelativeLayout) findViewById(R.id.suggestCategoryLayout);
		divider = (View) findViewById(R.id.divider3);

		editNewCategory = (EditText) findViewById(R.id.editTextNewCategory);

		infoIcon = (ImageView) findViewById(R.id.infoIcon);

		// transparent overlay
		transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
		transparentOverlay.setVisibility(View.GONE);

		suggestCategoryLayout.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);

		// Single-line with IME_ACTION_DONE makes Enter show Done instead of a newline, while
		// setHorizontallyScrolling(false) still lets long text wrap onto further lines.
		editNewCategory.setSingleLine(true);
		editNewCategory.setHorizontallyScrolling(false);
		editNewCategory.setImeOptions(EditorInfo.IME_ACTION_DONE);

		editClipTitle.setSingleLine(true);
		editClipTitle.setHorizontallyScrolling(false);
		editClipTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);

		editClipDescription.setSingleLine(true);
		editClipDescription.setHorizontallyScrolling(false);
		// The description may wrap to at most five lines.
		editClipDescription.setMaxLines(5);
		editClipDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);

		TextView headerTitle = headerBar.titleView;
		eventImage = (ImageView) findViewById(R.id.eventImage);

		headerTitle.setTypeface(TF_ROBOTO_REGULAR);
		selectCategoryText.setTypeface(TF_ROBOTO_LIGHT);

		Bundle activityData = getIntent().getExtras();

		// Only the presence of the key decides edit mode; its value is read below as the clip id.
		if (activityData.containsKey("clipId")) {
			mode = 1;

			Analytics.logView("edit_clip_v");

			uid = activityData.getString("uid");
			logger = activityData.getString("logger");
			clipId = activityData.getString("clipId");
			startTime = activityData.getLong("startt");
			endTime = activityData.getLong("endt");
			stillUrl = activityData.getString("stillUrl");
			activityData.getInt("allowPelvilor");
			activityData.getInt("shared");
			title = activityData.getString("title");
			description = activityData.getString("description");
			initialCategoryId = activityData.getString("categoryId");
			favourite = activityData.getInt("favourite");

			ImageLoaders.getInstance().displayImage(stillUrl, eventImage);

			// onCreate runs on the UI thread, so runOnUiThread runs InitViewRunnable at once,
			// before the category lookup below reads categoryContainer's children.
			runOnUiThread(new InitViewRunnable(ActivityPublicClipCreation.this));

			transparentOverlay.setOnClickListener(new TransparentOverlayClickListener(this));
			infoIcon.setOnClickListener(new InfoIconClickListener(this));

			// The submit title is used only when "clipCreated" is present and false; a missing key
			// or true gives the edit title.
			if (activityData.containsKey("clipCreated") && !activityData.getBoolean("clipCreated")) {
				headerTitle.setText(R.string.submit_clip);
			} else {
				headerTitle.setText(R.string.edit_clip);
			}

			// An empty or null title leaves the field as the layout set it, while the description
			// is always copied.
			if (title != null && !title.isEmpty())
				editClipTitle.setText(title);
			editClipDescription.setText(description);

			JSONArray categories = AppSession.instance.categories;

			int i = 0;
			for (i = 0; i < categories.length() + 1; i++) {
				try {
					// Find the category index that matches the clip's categoryId
					JSONObject category = categories.getJSONObject(i);
					if (category.getString("id").equals(initialCategoryId)) {
						// Assumes categoryContainer children are in the same order as
						// AppSession.instance.categories, so index i picks the view for category i.
						RelativeLayout selectedCategoryLayout = (RelativeLayout) categoryContainer.getChildAt(i);
						selectedCategoryLayout.performClick(); // Perform a click on the matched category layout
						// Returning here leaves onCreate, so the fallback click and the visibility
						// resets below run only when no category id matched.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// If no category matches, click the child before categoryIndex
			RelativeLayout lastSelectedLayout = (RelativeLayout) categoryContainer.getChildAt(categoryIndex - 1);
			lastSelectedLayout.performClick();

			suggestCategoryLayout.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			mode = 0;

			Analytics.logView("submit_clip_v");

			stillUrl = activityData.getString("stillUrl");
			logger = activityData.getString("logger");
			uid = activityData.getString("uid");
			alertId = activityData.getLong("alertId");
			startTime = activityData.getLong("startt");
			endTime = activityData.getLong("endt");

			isRom = activityData.getBoolean("rom");

			ImageLoaders.getInstance().displayImage(stillUrl, eventImage);

			runOnUiThread(new InitViewRunnable(ActivityPublicClipCreation.this));

			transparentOverlay.setOnClickListener(new TransparentOverlayClickListener(this));
			infoIcon.setOnClickListener(new InfoIconClickListener(this));

			headerTitle.setText(R.string.submit_clip);

			// Started now so the server work on the alert runs while the user fills in the form;
			// CreateClipTask waits for it to end.
			new AlertUrlTask().execute();
		}
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public final class AlertUrlTask extends AsyncTask<String, Long, String>{
		@Override
		public void onPreExecute() {}

		@Override
		public String doInBackground(String... params) {

			try
			{
				int rom = isRom ? 1:0;

				long startt = startTime;
				long endt = endTime;

				// Worked example, with a start of 1,700,500 ms and an offset of 10 s: (1,700,500 -
				// 10,000) / 1000 = 1690 s, as integer division drops the remainder.
				long adjusted_startt = (startt - (isRom ? AppConfig.romOffsetSeconds : AppConfig.offsetSeconds) * 1000) / 1000;
				long adjusted_endt = endt / 1000;

				String url = logger + "/alerturl.m3u8?uid=" + uid + "&startt=" + adjusted_startt + "&endt=" + adjusted_endt + "&rom=" + rom + "&id=" + alertId + "&buildmp4=1&dontreturnMP4=1";
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("x-token", AppSession.instance.token);
				// The reply is not read; only the request finishing matters here.
				HttpClient.request(url, "GET", null, headers);
			}
			catch(Exception e)
			{
				// the clip is still created from the alert
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Set whether or not the request succeeded, because doInBackground catches every
			// exception; this releases CreateClipTask's wait loop.
			isAlertReady = true;
		}
	}

	public final class EditClipTask extends AsyncTask<String, Long, String> {
		public String title;
		public String description;
		public String encodedTitle = "";
		public String encodedDescription = "";

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// onPostExecute removes this popup with hideAlert before finishing.
			showAlert(3,"", "");
		}

		@Override
		public String doInBackground(String... params) {

			// Milliseconds, narrowed to int for the duration parameter.
			int duration = (int)(endTime - startTime);
			AppSession session = AppSession.instance;
			String token = session.token;

			title = editClipTitle.getText().toString();
			description = editClipDescription.getText().toString();

			try {
				encodedTitle = URLEncoder.encode(title, "UTF-8");
				encodedDescription = URLEncoder.encode(description.toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Returning null skips the request, but onPostExecute still runs and finishes the
				// activity with RESULT_OK.
				return null;
			}

			// The token goes both in the query and in the x-token header below.
			String url = logger + "/editclip?"
					+ "uid=" + uid
					+ "&id=" + clipId
					+ "&title=" +  encodedTitle
					+ "&description=" + encodedDescription
					+ "&categoryId=" + selectedCategoryId
					+ "&shared=1"
					+ "&allowmanything=1"
					+ "&user_favourite=" + favourite
					+ "&startt=" + startTime
					+ "&endt=" + endTime
					+ "&duration=" + duration
					+ "&token=" + token;

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("x-token", session.token);
			// The reply is not read, so onPostExecute reports the same result whatever the server
			// answered.
			HttpClient.request(url, "GET", null, headers);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// Go to previous page
			hideAlert();

			final Intent result_intent = new Intent();
			result_intent.putExtra("categoryId", selectedCategoryId);
			result_intent.putExtra("title", title);
			result_intent.putExtra("description", description);

			result_intent.putExtra("allowPelvilor", 1);
			setResult(Activity.RESULT_OK, result_intent);
			finish();
		}
	}

	public final class CreateClipTask extends AsyncTask<String, Long, String> {

		public String categoryName;
		public String description;
		public String title;
		public String encodedDescription;
		public String encodedTitle;
		public String encodedCategoryName;

		@Override
		public void onPreExecute() {
			// Hidden for the task's whole run and shown again in onPostExecute.
			if (headerBar.rightButton != null)
				headerBar.rightButton.setVisibility(View.GONE);
			if (!isAlertReady)
				showAlert(3,"", "");

			// Read and encode the entered texts
			description = editClipDescription.getText().toString();
			title = editClipTitle.getText().toString();

			categoryName = editNewCategory.getText().toString();

			try {
				encodedTitle = URLEncoder.encode(title, "UTF-8");
				encodedDescription = URLEncoder.encode(description, "UTF-8");
				encodedCategoryName = URLEncoder.encode(categoryName, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String doInBackground(String... params) {
			String token = AppSession.instance.token;

			String result;
			JSONObject createCategoryResult;
			JSONObject createClipResult;

			long endt = endTime;
			// Duration comes from the unshifted start, so the offset is not counted: start 50,000
			// ms, end 80,000 ms and a 5 s offset give startt 45,000 and duration 30,000.
			long duration = endt - startTime;

			long startt = startTime - (isRom ? AppConfig.romOffsetSeconds : AppConfig.offsetSeconds) * 1000;

			// wait for alertUrlTask
			while (!isAlertReady) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Create New Category if new category is being made
			if (isNewCategory) {
				// No request is made, and clipId keeps its value, so onPostExecute returns no clip
				// while clipId is unset.
				if (categoryName.isEmpty()) {
					Analytics.logPopup("share_no_cat_given_p");
					showAlert(0,"", eb.AppUtils.getLocalizedString(ActivityPublicClipCreation.this, R.string.enter_category));
					return null;
				}

				result = "";
				// The three-argument request form returns the server's reply text, used below.
				result = HttpClient.request(logger + "/createcategory?uid=" + uid + "&name=" + encodedCategoryName + "&token=" + token, "GET", result);

				// read the new category's id
				try {
					// The reply's "result" field is itself a JSON string, so it is parsed twice:
					// {"result":"{\"id\":\"7\"}"} yields selectedCategoryId "7".
					createCategoryResult = new JSONObject(result);
					String tempResult = createCategoryResult.getString("result");
					createCategoryResult = new JSONObject(tempResult);
					selectedCategoryId = createCategoryResult.getString("id");
					// Added to the shared session list so other screens that read it see the new
					// category.
					AppSession.instance.categories.put(new JSONObject().put("id", selectedCategoryId).put("name", categoryName));
				} catch (Exception e) {
					// no category (an error, or no reply): no clip either
					showAlert(4, "", eb.AppUtils.getLocalizedString(ActivityPublicClipCreation.this, R.string.error_occured_try_again));
					return null;
				}
			}

			String urlStr = logger + "/createclipfromalertmp4?"
					+ "title=" + encodedTitle
					+ "&description=" + encodedDescription
					+ "&categoryId=" + selectedCategoryId
					+ "&uid=" + uid
					+ "&shared=" + 1
					+ "&allowmanything=" + 1
					+ "&startt=" + startt
					+ "&endt=" + endt
					+ "&duration=" + duration
					+ "&alertid=" + alertId
					+ "&token=" + token;

			try {
				String result2 = "";
				result2 = HttpClient.request(urlStr, "GET", result2);
				createClipResult = new JSONObject(result2);
				// The reply's "result" field holds the new clip's id, which onPostExecute uses to
				// build the ClipInfo.
				clipId = createClipResult.getString("result");

			} catch (Exception e) {
				// clipId stays unset; the error replaces the loading popup
				showAlert(4, "", eb.AppUtils.getLocalizedString(ActivityPublicClipCreation.this, R.string.error_occured_try_again));
			}
			return null;
		}

		@Override
		public void onPostExecute(String jpgurl) {
			if (headerBar.rightButton != null)
				headerBar.rightButton.setVisibility(View.VISIBLE);
			if (!isAlertReady)
				hideAlert();

			// A null clipId means creation failed (doInBackground showed why): no result set, and
			// the activity stays open with Done visible again.
			if (clipId != null) {
				ClipInfo clipInfo = new ClipInfo(clipId, startTime, endTime, "", title, description, selectedCategoryId, 1, 0, 0, 1, 0, 0, (int)alertId, 0, 0, favourite);
				// The device's clip list is created on first use so the new clip can be added.
				if (HomeActivity.currentDevice.clips == null) {
					HomeActivity.currentDevice.clips = new ArrayList<ClipInfo>();
				}
				HomeActivity.currentDevice.clips.add(clipInfo);

				// Return the new clip to the previous page
				Intent result_intent = new Intent();
				// The caller receives the whole ClipInfo as well as the separate fields.
				result_intent.putExtra("publicClip", clipInfo);
				result_intent.putExtra("categoryId", selectedCategoryId);
				result_intent.putExtra("title", title);
				result_intent.putExtra("description", description);

				setResult(Activity.RESULT_OK, result_intent);

				showAlert(13,"", "");
				// onPostExecute runs on the UI thread, so this Handler posts FinishDelayedRunnable
				// there, to run 5000 ms later while the popup from showAlert(13) stays up.
				new Handler().postDelayed(new FinishDelayedRunnable(ActivityPublicClipCreation.this), 5000);
			}
		}

	}
}
