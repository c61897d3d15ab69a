/*
 * Downloads one image on a worker thread and passes the decoded bitmap to the main activity as its
 * background. Then, on the UI thread, it shows the bitmap in the given ImageView and saves it as a
 * private JPEG along with two preferences. The caption text is copied once in the constructor, so
 * later changes to the TextView are not what gets saved. Nothing is fetched when the URL is empty
 * or equals curImageURL; in that case doInBackground returns null and onPostExecute does nothing.
 */
package org.util.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bratebex.lovefmguinee2.MainActivity;

public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private String url, imageURL, captionStr, curImageURL;
	private ImageView imageView;
	private Context context;

	public ImageLoadTask(Context context, String url, ImageView imageView, TextView caption, String curImageURL) {
		this.url = url;
		this.imageView = imageView;
		this.context = context;
		this.curImageURL = curImageURL;
		this.captionStr = caption.getText().toString();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {

			if (this.url != null && !this.url.isEmpty()) {
				imageURL = url;

				if (imageURL != null && !imageURL.isEmpty() && !imageURL.equals(curImageURL)) {

					URL imageLink = new URL(imageURL);

					HttpURLConnection connection = (HttpURLConnection) imageLink.openConnection();
					connection.setDoInput(true);
					connection.connect();

					Bitmap bitmap = null;
					try {
						InputStream input = connection.getInputStream();
						bitmap = BitmapFactory.decodeStream(input);
						// This call runs on the worker thread, before onPostExecute. If
						// decodeStream cannot decode the data it returns null, and that null is
						// passed on here as well.
						MainActivity.main.setBackground(bitmap);
					} catch (Error e) {
						// Error subclasses thrown while decoding, such as OutOfMemoryError, are
						// caught here. The toast has to be posted to the UI thread because this
						// code runs on the background thread.
						MainActivity.main.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "Image size too large to load...", Toast.LENGTH_LONG).show();
							}
						});
					} finally {
						connection.disconnect();
					}
					// After a caught Error, bitmap is still null, so onPostExecute neither
					// displays nor saves anything.
					return bitmap;

				}
			}
		} catch (Exception e) {
			// A malformed URL or a failed connection ends up here, and the task then yields null.
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			imageView.setImageBitmap(result);
			// The fixed name "background" means each successful load overwrites the previously
			// saved file.
			saveImage(context, result, "background"); // SAVE EVERY TIME
		}
	}

	public void saveImage(Context context, Bitmap b, String imageName) {

		FileOutputStream foStream;
		try {
			foStream = context.openFileOutput(imageName, Context.MODE_PRIVATE);
			// JPEG at quality 90 keeps no transparency, so any alpha channel in the downloaded
			// image is lost on disk.
			b.compress(Bitmap.CompressFormat.JPEG, 90, foStream);
			foStream.close();

			// Save also the SharedPreferences
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// imageURL is assigned only in doInBackground, so calling saveImage before the task
			// has run stores null here.
			editor.putString("station_bg", imageURL);
			editor.putString("metadata", captionStr);
			// commit writes synchronously, and it runs on the UI thread when reached through
			// onPostExecute.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
