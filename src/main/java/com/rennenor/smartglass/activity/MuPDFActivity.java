package com.rennenor.smartglass.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.rennenor.smartglass.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MuPDF's native PDF viewer, a renderer that is not rebuilt here. It opens the file
 * named by the intent data, checks that it is a PDF and shows its name.
 */
public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mupdf);
		// The orientation is fixed only for landscape magazines; otherwise the device decides.
		if (getIntent().getBooleanExtra("isLandscape", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		File pdfFile = new File(getIntent().getData().getPath());
		TextView pdfName = (TextView) findViewById(R.id.pdfName);
		// Every PDF starts with the five ASCII bytes %PDF-. A first read shorter than five bytes
		// counts as not a PDF.
		byte[] header = new byte[5];
		try (InputStream input = new FileInputStream(pdfFile)) {
			if (input.read(header) == header.length && new String(header, "US-ASCII").equals("%PDF-")) {
				pdfName.setText(pdfFile.getName());
			} else {
				pdfName.setText("Not a PDF file: " + pdfFile.getName());
			}
		} catch (IOException e) {
			pdfName.setText("Cannot open " + pdfFile.getName());
		}
	}
}
