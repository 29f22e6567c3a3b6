/*
 * Shows a high-resolution still from a local file path passed in the launching intent, in a
 * zoomable subsampling image view, and offers a header button that copies that file into the
 * public Pictures directory. onCreate sets up the header and loads the image. The click listener
 * re-reads the same intent extra and streams the bytes to the destination. On success it
 * broadcasts a media-scan request for the copy; either way it ends with a success or error alert.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelvilor.manythingviewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import k9.HomeActivity;
import a5.Analytics;
import a5.IoUtils;
import db.HeaderBar;
import com.davemorrissey.labs.subscaleview.ImageSource;

public class ActivityImageViewer extends HomeActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Analytics.logView("hires_still_v");

        // Set up the header bar
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        HeaderBar headerHelper = new HeaderBar(header, this);
        headerHelper.setActionVisibility(View.VISIBLE);
        headerHelper.mRightButton.setImageResource(R.drawable.circle_download);
        headerHelper.mRightButton.setOnClickListener(downloadClickListener);
        headerHelper.setTitleVisibility(View.VISIBLE);
        // Tints the download icon fully opaque white.
        headerHelper.mRightButton.setColorFilter(Color.argb(255, 255, 255, 255));

        // Set the title
        String title = getString(R.string.superzoom);
        headerHelper.titleView.setText(title);

        // Get the extras
        Bundle extras = this.getIntent().getExtras();
        // Assumes the intent carries extras; the same path is later opened as a File by the
        // download listener, so it must name a readable local file.
        String imagePath = extras.getString("ImagePathKey");

        SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) findViewById(R.id.SubsamplingScaleImageView);
        imageView.setImage(ImageSource.uri(imagePath));
    }


    /***
     * Listener that saves the displayed image to the pictures folder
     */
    public final View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {

            Analytics.logButton("hires_still_download_b");
            // Copy the file to the Pictures folder
            int error_code = 0; // 0 success
            // Reads the path again from the intent rather than from a field, so as long as the
            // intent is unchanged it copies the same file that onCreate displayed.
            String imagePath = ActivityImageViewer.this.getIntent().getExtras().getString("ImagePathKey");
            // Saved as Pictures/<camera name>.jpg; FileOutputStream replaces any existing
            // file of that name.
            String selectedFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + currentDevice.name + ".jpg";

            File in = new File(imagePath);
            File out = new File(selectedFile);

            InputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(in);
                fos = new FileOutputStream(out);
                // Copies in 1 KB chunks; a 2,500-byte file is written as 1024, 1024 and 452 bytes
                // before read signals end of stream.
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
            } catch (FileNotFoundException e1) {
                // Code 1 means a stream could not be opened and 2 means a read or write failed
                // mid-copy; both lead to the same failure alert.
                error_code = 1;
                e1.toString();
            } catch (IOException e) {
                error_code = 2;
                e.toString();
            } finally {
                // Runs on every path, so whichever streams were opened get closed; either may
                // still be null if opening failed.
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(fos);
            }
            if (error_code == 0) {
                // The media scanner is told about the new file only after a complete copy, so
                // gallery apps can list it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(selectedFile));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                showAlert(4, getString(R.string.success), getString(R.string.download_completed));
            } else {
                showAlert(4, getString(R.string.error), getString(R.string.failed_save_photo));
            }
        }
    };
}
