/*
 * Immutable device record used for display; the serial is regrouped with dots at construction, and
 * the date is formatted each time it is read.
 */
package br.tv.ole.core.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MyDevice {
	private final String id;
	private final String brand;
	private final String model;
	private final String serial;
	private final Date date;
	private final boolean hasHardwareAuthentication;

	public MyDevice(final String id, final String brand, final String model, final String serial, final Date date, final boolean hasHardwareAuthentication) {
		this.id = id;
		this.brand = brand;
		this.model = model;
		this.date = date;
		// Only a serial of exactly 12 characters is grouped, so "ABCD12345678" becomes
		// "ABCD.1234.5678"; null or any other length becomes "".
		if (serial != null && serial.length() == 12)
			this.serial = String.format("%s.%s.%s",
					serial.substring(0,4),
					serial.substring(4,8),
					serial.substring(8,12));
		else
			this.serial = "";

		this.hasHardwareAuthentication = hasHardwareAuthentication;
	}

	public String getId() {
		return id;
	}

	public String getBrand() {
		return brand;
	}

	public String getModel() {
		return model;
	}

	public String getSerial() {
		return serial;
	}

	public String getDate() {
		// Creates a new formatter on every call, using the default locale, and produces
		// day/month/year followed by 24-hour hours:minutes.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
	}

	public boolean getHasHardwareAuthentication() {
		return hasHardwareAuthentication;
	}
}
