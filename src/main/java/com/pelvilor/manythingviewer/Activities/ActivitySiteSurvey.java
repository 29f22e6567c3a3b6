package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaterialProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import k9.ResultRunnable;
import k9.ProgressUpdater;
import k9.FinishRunnable;

import ka.AppSession;
import ka.HttpClient;
import v8.PushCredentials;
import v8.UploadSignature;
import a5.Analytics;
import a5.IoUtils;
import db.HeaderBar;
import eb.AppUtils;
import k9.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures upload speed by posting zero-filled files of growing size to the push-credential upload
 * URL, then stores the average kbps and how many 4 and 10 fps streams that line fits.
 */
public class ActivitySiteSurvey extends HomeActivity {

	/**
	 * Set by the tools menu before launch. It switches the button labels and the screen that
	 * continue/skip lead to. Only the continue/skip handler clears it, and only on the tools path.
	 */
	public static boolean cameFromTools = false;

	// Upload and speed information
	public double uploadStartTime;
	public long fileSize;
	public int lastKbps;
	public int lowFps;
	public int highFps;
	public int uploadAttempts;
	// Uploads that failed one after another; at MAX_FAILED_UPLOADS the survey stops with an error.
	public int failedUploads;
	private static final int MAX_FAILED_UPLOADS = 3;
	/**
	 * Measured kbps, one entry per timed upload. It stays empty until the second successful
	 * upload.
	 */
	public ArrayList<Double> speedSamples;
	public boolean destroyed = false;
	public boolean uploading = false;
	private static final String SITE_SURVEY_SSID = "SITE_SURVEY_SSID";
	private static final String SITE_SURVEY_KBPS = "SITE_SURVEY_KBPS";
	private static final String SITE_SURVEY_TIME = "SITE_SURVEY_TIME";
	private static final String SITE_SURVEY_MAX_HIGH = "SITE_SURVEY_MAX_HIGH";
	private static final String SITE_SURVEY_MAX_LOW  = "SITE_SURVEY_MAX_LOW";

	//SharedPreferences for site survey storage
	public SharedPreferences prefs;

	// Shared by the continue and skip buttons
	public final View.OnClickListener continueListener = new ContinueClickListener();

	// Thread information
	public final String threadName = "ActivitySiteSurvey";
	public HandlerThread workerThread;
	public Handler workHandler;

	// UI elements
	public Typeface lightTypeface;
	public Typeface boldTypeface;

	public HeaderBar header;
	public TextView topText;
	public TextView infoText;
	public ProgressBar loadingSpinner;
	public PelvilorMaterialProgressBar topProgressBar;
	public TextView speedText;
	public RelativeLayout continueButton;
	public RelativeLayout resultBoxHolder;
	public RelativeLayout skipButton;
	public TextView continueText;
	public TextView skipButtonText;
	public TextView results4kFramerateText;
	public TextView results4kFramerateValue;
	public TextView resultsHighFramerateText;
	public TextView resultsTopText;
	public TextView resultsHighFramerateValue;
	public TextView resultsLowFramerateText;
	public TextView resultsLowFramerateValue;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// Read before super.onCreate, but super must still run, because Android throws if an
		// activity's onCreate skips it.
		boolean preventCreation = preventCreation();
		super.onCreate(savedInstanceState);
		if (preventCreation) return;

		setContentView(R.layout.activity_site_survey);

		Analytics.logView("site_survey_v");

		lightTypeface = AppUtils.getTypeface(0);
		boldTypeface = AppUtils.getTypeface(2);

		// Get header elements
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
		header = new HeaderBar(headerLayout, this);
		header.setBackVisibility(View.VISIBLE);
		header.titleView.setText(getResources().getString(R.string.speed_test));

		// Get elements by their id
		topText = (TextView) findViewById(R.id.topText);
		infoText = (TextView) findViewById(R.id.infoText);
		loadingSpinner = (ProgressBar) findViewById(R.id.progressBar);
		topProgressBar = (PelvilorMaterialProgressBar) findViewById(R.id.topProgressBar);
		continueButton = (RelativeLayout) findViewById(R.id.continueButton);
		resultBoxHolder = (RelativeLayout) findViewById(R.id.resultBoxHolder);
		skipButton = (RelativeLayout) findViewById(R.id.skipButton);
		speedText = (TextView) findViewById(R.id.speedText);
		continueText = (TextView) findViewById(R.id.continueText);
		resultsTopText = (TextView) findViewById(R.id.resultsTopText);
		results4kFramerateText = (TextView) findViewById(R.id.results4kFramerateText);
		results4kFramerateValue = (TextView) findViewById(R.id.results4kFramerateValue);
		resultsHighFramerateText = (TextView) findViewById(R.id.resultsHighFramerateText);
		resultsHighFramerateValue = (TextView) findViewById(R.id.resultsHighFramerateValue);
		resultsLowFramerateText = (TextView) findViewById(R.id.resultsLowFramerateText);
		resultsLowFramerateValue = (TextView) findViewById(R.id.resultsLowFramerateValue);
		skipButtonText = (TextView) findViewById(R.id.skipButtonText);

		// If we came from the tools page, update the wording on the skip/continue buttons
		if (cameFromTools) {
			skipButtonText.setText(getResources().getString(R.string.cancel));
			continueText.setText(getResources().getString(R.string.back));
		} else {
			skipButtonText.setText(getResources().getString(R.string.skip));
			continueText.setText(getResources().getString(R.string._continue));
		}

		// Apply the correct colour scheme for the button
		RelativeLayout continueButtonLayout = (RelativeLayout) findViewById(R.id.continueButton);
		AppUtils.applyTint(continueButtonLayout, 0);

		// Apply type styles
		topText.setTypeface(boldTypeface);
		infoText.setTypeface(lightTypeface);
		speedText.setTypeface(boldTypeface);
		continueText.setTypeface(lightTypeface);
		skipButtonText.setTypeface(lightTypeface);

		resultsTopText.setTypeface(boldTypeface);
		results4kFramerateText.setTypeface(lightTypeface);
		results4kFramerateValue.setTypeface(boldTypeface);
		resultsHighFramerateText.setTypeface(lightTypeface);
		resultsHighFramerateValue.setTypeface(boldTypeface);
		resultsLowFramerateText.setTypeface(lightTypeface);
		resultsLowFramerateValue.setTypeface(boldTypeface);

		TextView hint = (TextView) findViewById(R.id.hint);
		hint.setTypeface(lightTypeface);

		resultBoxHolder.setVisibility(View.INVISIBLE);
		continueButton.setVisibility(View.INVISIBLE);

		// Runs ResultRunnable and FinishRunnable posted from the upload thread. onDestroy quits
		// its looper.
		workerThread = new HandlerThread(threadName);
		workerThread.start();
		workHandler = new Handler(workerThread.getLooper());

		//Init SharedPreferences
		prefs = AppSession.instance.prefs;

		// Add click listeners to save results and proceed to the next screen
		continueButton.setOnClickListener(continueListener);
		skipButton.setOnClickListener(continueListener);

		// Test between 4 and 10 fps file sizes
		this.lowFps = 4;
		this.highFps = 10;
		// A plain thread keeps the blocking uploads and their nested retries off the UI thread.
		// The first size is the 4 fps one, 102400 bytes.
		Thread uploadThread = new Thread() {
			@Override
	        public void run() {
				fileSize = getFileSize(lowFps);
				speedSamples = new ArrayList<Double>();
				uploadAttempts = 0;
				runUploadTest();
	        }
		};
		uploadThread.start();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Checked at the start of each runUploadTest. An upload already in flight finishes, and
		// the next round does not start.
		destroyed = true;
		// onCreate returned before the worker thread was made
		if (workerThread == null) return;
		
		workerThread.interrupt();
		workHandler.removeCallbacksAndMessages(null);
		// After quit, later posts from the upload thread are dropped, so no result or finish step
		// runs after destroy.
		workHandler.getLooper().quit();
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	private class ContinueClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			//Save results from site survey in shared preferences
			saveResults(ActivitySiteSurvey.this);

			if (!cameFromTools)
				ActivitySiteSurvey.this.startActivity(
						new Intent(ActivitySiteSurvey.this, ActivityIPCameraDiscovery.class).putExtra("LAUNCH_FLAG",true));
			else{
				cameFromTools = false;
				ActivitySiteSurvey.this.startActivity(new Intent(ActivitySiteSurvey.this, ActivityTools.class));
			}

			ActivitySiteSurvey.this.finish();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		ActivityIPCameraDiscovery.resumedFromSurvey = true;
	}

	/**
	 * Mean of speedSamples. With no samples it returns 0.0 instead of dividing by zero.
	 */
	public final double getAverageKbps() {

		double total = 0.0;
		double count = 0;

		for (int i = 0; i < this.speedSamples.size(); i++) {
			total += this.speedSamples.get(i);
			count += 1.0;
		}

		return (count > 0) ? (total / count) : 0.0;
	}

	/**
	 * Bytes for a 5 s clip at this rate, rounded up to whole keyframe intervals. At 4 fps: kbps
	 * 160, kfi 20, kfis 5, length 5, 102400 bytes. At 10 fps: 400, 20, 2, length 6, 307200 bytes.
	 */
	public static int getFileSize(int framerate) {

		int kbps = getKbpsForFps(framerate);

		// Assume a 5-second video will do for testing the speed
		double videoDuration = 5.0;

		// Calculate the kfi based on the framerate
		HashMap<Integer, Integer> kfiMap = new HashMap<Integer, Integer>();
		kfiMap.put(4, 20);
		kfiMap.put(6, 24);
		kfiMap.put(7, 24);
		kfiMap.put(10, 20);
		kfiMap.put(16, 20);
		kfiMap.put(20, 20);
		int kfi = kfiMap.containsKey(framerate) ? kfiMap.get(framerate) : 0;

		// Calculate the keyframe interval
		int kfis = kfi / framerate;

		// Calculate how many keyframes long the video should be
		int length = (int)(Math.ceil(videoDuration / (float)kfis) * (float)kfis);

		// Calculate how big the "video" should be
		int fileSize = kbps * length * 1024 / 8;

		return fileSize;
	}

	/**
	 * Integer division. A 1000 kbps average gives 6 cameras at 4 fps (160 kbps) and 2 at 10 fps
	 * (400). An fps missing from the kbps table gives 0 and throws ArithmeticException.
	 */
	public final int getMaxCameras(int frameRate) {

		// Get average Kbps and the Kbps of a single camera
		int totalKbps = (int)getAverageKbps();       // Average line speed from site survey
		int singleCameraKbps = getKbpsForFps(frameRate);   // Bit rate for single camera streaming at particular frame rate
		int camerasForFrameRate = totalKbps / singleCameraKbps;  // Number of cameras that can stream with frame rate present on a line

		// Return the number of cameras that can stream at this frame rate simultaneously
		return camerasForFrameRate;
	}

	/**
	 * Per-stream bitrate table used by getFileSize and getMaxCameras. Its keys match kfiMap, and
	 * an unknown rate gives 0.
	 */
	public static int getKbpsForFps(int fps) {

		// Kbps for a full video streams
		HashMap<Integer, Integer> kbpsMap = new HashMap<Integer, Integer>();
		kbpsMap.put(4, 160);
		kbpsMap.put(6, 200);
		kbpsMap.put(7, 267);
		kbpsMap.put(10, 400);
		kbpsMap.put(16, 640);
		kbpsMap.put(20, 800);

		// Unknown frame rates give 0
		return kbpsMap.containsKey(fps) ? kbpsMap.get(fps) : 0;
	}

	/**
	 * Runs on the upload thread and calls itself for every retry and every next size, so one
	 * survey is one chain of nested calls. A failed upload retries at once at the same size, up to
	 * MAX_FAILED_UPLOADS failures in a row; then an error shows. destroyed also ends the chain early.
	 */
	public final void runUploadTest() {

		if (destroyed) return;

		/*
		 * Pelvilor video upload
		 */

		// Do the upload
		long sizeForThisUpload = fileSize;
		boolean successful = false;
		if (!uploading) {

			// Fixed metadata. Only token, filesize and streamname change between uploads.
			JSONObject videoJSON = new JSONObject();
			try {
				videoJSON.put("bitrate", "700");
				videoJSON.put("codec", "AAC/H.264:Baseline(66) 3.0");
				videoJSON.put("contains_audio", "1");
				videoJSON.put("contains_video", "1");
				videoJSON.put("endt", "0");
				videoJSON.put("length", "0");
				videoJSON.put("mode", "normal");
				videoJSON.put("path", "");
				videoJSON.put("session", "0");
				videoJSON.put("startt", "0");
			}
			catch (JSONException e) {
				e.toString();
			}

			// Add alerts
			JSONObject alertJson = new JSONObject();
			try {
				alertJson.put("aud", "0");
				alertJson.put("endt", "0");
				alertJson.put("id", "0");
				alertJson.put("rom", "1");
				alertJson.put("smx", "0a");
				alertJson.put("startt", "0");
				alertJson.put("type", "motion");
				videoJSON.put("alert", alertJson);
			}
			catch (JSONException e) {
				e.toString();
			}

			int numBytes = (int)sizeForThisUpload;
			// The file is filled with zero bytes in 1024-byte chunks, the last one shorter: 102400
			// bytes is 100 full chunks.
			File videoFile = new File(getFilesDir()+"/dummy.mp4");
			if (videoFile.exists()) videoFile.delete();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(videoFile);
				for (int i = 0; i < numBytes;) {
					if ((numBytes - i) > 1024) {
						byte aByte[] = new byte[1024];
						out.write(aByte);
						i += 1024;
					}
					else {
						byte aByte[] = new byte[numBytes - i];
						out.write(aByte);
						i += numBytes - i;
					}
				}
			} catch (IOException e) {
				// a short file would be timed as the full size: this round counts as a failed upload
				videoFile.delete();
			} finally {
				IoUtils.closeQuietly(out);
			}

			if (videoFile.exists()) {

				uploading = true;

				// Build video metadata
				try {
					videoJSON.put("token", AppSession.instance.token);
					videoJSON.put("filesize", sizeForThisUpload);
					PushCredentials credentials = PushCredentials.instance;
					videoJSON.put("streamname", credentials.streamName);
					// endt is always "0" here, so the key is built from time 0 and keyPrefix.
					long endtime = videoJSON.getLong("endt");
					
					UploadSignature uploadSignature = credentials.uploadSignature;
					String accessKeyId = uploadSignature.accessKeyId;
					String policy = uploadSignature.policy;
					String amazonSignature = uploadSignature.signature;
					String url = uploadSignature.uploadUrl;
					String keyPrefix = credentials.keyPrefix;
					String key = UploadSignature.buildKey(endtime, keyPrefix);

					// Build the param map
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("AWSAccessKeyId", accessKeyId);
					params.put("acl", "private");
					params.put("key", key);
					params.put("policy", policy);
					params.put("signature", amazonSignature);
					params.put("x-amz-meta-videodata", videoJSON.toString());

					// Upload the video
					this.uploadStartTime = (System.currentTimeMillis() / 1000.0);

					HttpClient.UploadResult result = HttpClient.upload(url, "", videoFile, null, params, null);

					// Check whether the upload succeeded
					successful = AppUtils.isSuccessful(result.ok);
					uploading = false;
				}
				catch (JSONException e) {
					e.toString();
				}
			}

			// Set that we've finished uploading regardless of whether or not we succeeded
			uploading = false;
		}

		// Once the upload is complete, run this code
		if (successful) {
			this.failedUploads = 0;

			// Try again if this was the first attempt
			this.uploadAttempts++;
			if (this.uploadAttempts == 1) {
				runUploadTest();
			} else {

				// Calculate the upload speed
				double uploadEndTime = (System.currentTimeMillis() / 1000.0);
				double uploadTime = uploadEndTime - uploadStartTime;
				double uploadKbits = ((float)fileSize * 8f);
				// fileSize * 8 is bits; dividing by seconds and by 1024 gives kbps. For example,
				// 102400 bytes in 2 s: 819200 / 2 / 1024 = 400.
				double uploadKbps = (uploadKbits / uploadTime) / 1024.0;

				// Record the sample
				speedSamples.add(uploadKbps);

				// Get the results
				int averageKbps = (int)getAverageKbps();
				// Absolute change from the previous average. lastKbps is 0 before the first
				// sample.
				int mod = (lastKbps > averageKbps) ? (lastKbps - averageKbps) : (averageKbps - lastKbps);
				this.workHandler.post(new ResultRunnable(this, averageKbps, lastKbps, uploadTime, mod));

				// Grow the fileSize by a twentieth of the range for the next round
				int minFileSize = getFileSize(lowFps);
				int maxFileSize = getFileSize(highFps);
				// (307200 - 102400) / 20 = 10240 bytes per step.
				int increment = (maxFileSize - minFileSize) / 20;
				this.lastKbps = averageKbps;
				this.fileSize += increment;

				// Update the progress bar
				
				float progress = ((float)uploadAttempts / (float)23);
				runOnUiThread(new ProgressUpdater(this, progress));

				// At k = 20 the size is exactly 307200 and still runs; the next size passes the
				// maximum and ends the survey.
				if (this.fileSize <= maxFileSize) {
					runUploadTest();
				} else {
					// Display the results
					this.workHandler.post(new FinishRunnable(this));
				}
			}
		} else if (++this.failedUploads < MAX_FAILED_UPLOADS) {
			runUploadTest();
		} else {
			showAlert(4, getString(R.string.error), getString(R.string.network_problem_error_code));
		}
	}
	
	/**
	 * Saves results from the site survey activity in shared prefs:
	 * the network BSSID, the line speed, the time and the max high and low frame rate streams per line.
	 */
	public static void saveResults(ActivitySiteSurvey survey){
		WifiManager wifiManager = (WifiManager) survey.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();

		// Each value is committed on its own and stored as a string, so readers must parse it. The
		// BSSID goes under SITE_SURVEY_SSID, and the time is epoch milliseconds.
		survey.prefs.edit().putString(SITE_SURVEY_SSID,info.getBSSID()).commit();//Save BSSID of network
		survey.prefs.edit().putString(SITE_SURVEY_KBPS,Double.toString(survey.getAverageKbps())).commit();//Save line speed
		survey.prefs.edit().putString(SITE_SURVEY_TIME,Long.toString(System.currentTimeMillis())).commit();//Save time
		// highFps and lowFps are 10 and 4, both in the kbps table, so getMaxCameras never divides
		// by zero here.
		survey.prefs.edit().putString(SITE_SURVEY_MAX_HIGH, Integer.toString(survey.getMaxCameras(survey.highFps))).commit();//Save max high frame rate streams per line
		survey.prefs.edit().putString(SITE_SURVEY_MAX_LOW, Integer.toString(survey.getMaxCameras(survey.lowFps))).commit();//Save max low frame rate streams per line
	}
}
