/*
 * Bridges JavaScript to a sticker-pack flow under the module name RNStickerWrapper. JavaScript
 * first calls createStickerPack, which stores the pack id and name. Each addSticker call then
 * decodes an image and writes a WebP copy beside it, lowering the quality until the file fits in
 * 100 KB. send builds the enable-sticker-pack intent from the stored id and name plus this app's
 * content-provider authority, and starts it from the current activity if any activity handles it.
 */
package com.soltevex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telvatix.lib.WebPHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;

public class SolteVexModule extends ReactContextBaseJavaModule {

	private static final String TAG = "SolteVexModule";

	public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
	public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
	public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
	/**
	 * Used as the error code for both rejections in send.
	 */
	public static final String ERROR_ADDING_STICKER_PACK = "Could not add this sticker pack. Please install the latest version of WhatsApp before adding sticker pack";

	/**
	 * Request code sent with the enable-pack intent.
	 */
	public static final int ADD_PACK = 200;

	private WebPHelper helper = new WebPHelper();
	private final ReactApplicationContext reactContext;
	/**
	 * Set by createStickerPack and read by send; both stay null until createStickerPack runs.
	 */
	private String packIdentifier;
	private String packName;

	/**
	 * Authority is the package name plus ".stickercontentprovider", for example
	 * com.example.app.stickercontentprovider.
	 */
	public static String getContentProviderAuthority(Context context) {
		return context.getPackageName() + ".stickercontentprovider";
	}

	public SolteVexModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;
	}

	@Override
	public String getName() {
		return "RNStickerWrapper";
	}

	@ReactMethod
	public void createStickerPack(ReadableMap pack, Promise promise) {
		// Only stores the two values; no files are made, and the promise always resolves true.
		this.packIdentifier = pack.getString("identifier");
		this.packName = pack.getString("name");

		promise.resolve(true);
	}

	@ReactMethod
	public void addSticker(String stickerPath, ReadableArray data, Promise promise) {
		stickerPath = stickerPath.replace("file://", "");

		try {
			createWebP(stickerPath);
			// Resolves with the string "true", not a boolean.
			promise.resolve("true");
		}
		catch (Exception ex) {
			promise.reject(ex);
		}
	}

	@ReactMethod
	public void send(Promise promise) {
		Intent intent = new Intent();
		intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
		intent.putExtra(EXTRA_STICKER_PACK_ID, packIdentifier);
		intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, getContentProviderAuthority(reactContext));
		intent.putExtra(EXTRA_STICKER_PACK_NAME, packName);

		try {
			Activity activity = getCurrentActivity();

			// A null result from resolveActivity means no activity handles the action, so the
			// promise resolves false; any exception, including one from a null current activity,
			// is rejected with the shared error code.
			if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
				activity.startActivityForResult(intent, ADD_PACK);
				promise.resolve(true);
			}
			else {
				promise.resolve(false);
			}
		}
		catch (ActivityNotFoundException ex) {
			promise.reject(ERROR_ADDING_STICKER_PACK, ex);
		}
		catch (Exception ex) {
			promise.reject(ERROR_ADDING_STICKER_PACK, ex);
		}
	}

	private void createWebP(String stickerPath) throws Exception {
			File stickersDir = new File(this.getReactApplicationContext().getFilesDir(), "stickers");
			Boolean exist = stickersDir.exists();

			File stickerFile = new File(stickerPath);

			exist = stickerFile.exists();
			Log.v(TAG, "Exist? " + exist);
			Log.v(TAG, stickerPath);

			Bitmap bitmap = BitmapFactory.decodeFile(stickerPath);
			// The WebP file is written next to the source: a trailing ".png" becomes ".webp", any
			// other path gets ".webp" added.
			String webpPath = stickerPath.replaceFirst("\\.png$", "") + ".webp";
			FileOutputStream out = new FileOutputStream(webpPath);
			helper.convertToWebP(bitmap, out);
			out.close();

			File webPFile = new File(webpPath);
			Log.v(TAG, "Created file with size: " + webPFile.length());

			// The first file comes from the helper; each pass of the loop below lowers the quality
			// by 10 (90, then 80, and so on) and re-encodes with Bitmap.compress.
			int quality = 100;

			// Re-encode with lower quality until the file is at most 100KB
			while (webPFile.length() > 102400) {
				Log.v(TAG, "Reducing file size");

				// Opening a new stream truncates the file, so each pass overwrites it, and the
				// loop condition reads the new length through the same File object; the limit is
				// 102,400 bytes (100 × 1024).
				out = new FileOutputStream(webpPath);
				quality -= 10;
				try {
					bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out);
				} finally {
					out.close();
				}
				Log.v(TAG, "Created file with size: " + webPFile.length());
			}
	}
}
