// Stand-in for the QR scanner screen (the camera): decodes a picture file with zxing core.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.InputStream;

/** The camera's picture is the image file named by system property capture.image. */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			InputStream in = new FileInputStream(System.getProperty("capture.image"));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			String text = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
