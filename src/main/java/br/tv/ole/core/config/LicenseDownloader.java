/*
 * Fetches the license body over HTTP on its own thread and Base64-decodes it into bytes, which
 * Config.loadLicense reads after join. A non-200 response or an I/O error leaves the result null.
 */
package br.tv.ole.core.config;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class LicenseDownloader extends Thread {
	private final String url;
	/**
	 * Written by run and read through getLicense; Config reads it only after join, and join makes
	 * this write visible.
	 */
	private byte[] licenseBytes = null;

	LicenseDownloader(final String url) {
		this.url = url;
	}

	byte[] getLicense() {
		return licenseBytes;
	}

	@Override
	public void run() {
		try {
			Log.i("Config", url);
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			Log.i("Config", "Downloading");
			connection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
			connection.setReadTimeout(Config.READ_TIMEOUT);
			connection.connect();
			// Any status other than 200 skips the body entirely, so licenseBytes stays null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.i("Config", "HTTP_OK");
				final ByteArrayOutputStream response = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int bytes;
				final InputStream input = connection.getInputStream();

				// read returns -1 at end of stream, and that ends the loop; a 0-byte read simply
				// loops again.
				while ((bytes = input.read(buffer, 0, buffer.length)) >= 0)
					response.write(buffer, 0, bytes);

				input.close();
				response.flush();
				response.close();
				Log.i("Config", response.toString());
				// The body is treated as Base64 text and decoded into the raw payload that
				// loadLicense splits.
				licenseBytes = Base64.decode(response.toByteArray(), Base64.DEFAULT);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
