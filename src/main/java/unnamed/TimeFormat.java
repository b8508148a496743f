/*
 * Converts between durations and display text. Milliseconds or seconds become "[h:]mm:ss", and
 * "h:mm:ss" or "mm:ss" text becomes seconds. ISO 8601 "PT..H..M..S" durations are turned into that
 * colon text and passed to parseDuration, so the two methods must agree on the format. It also
 * groups counts and reformats dates.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class TimeFormat {

	/**
	 * Hours are unbounded and unpadded; minutes and seconds are zero-padded to two digits, and
	 * fractions of a second are dropped. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
	 */
	public static String formatMillis(long millis) {
		int hours = (int) (millis / (1000 * 60 * 60));
		int minutes = (int) ( millis % (1000*60*60)) / (1000*60);
		int seconds = (int) ((millis % (1000*60*60)) % (1000*60)) /1000;
		
		String time = "";
		if (hours > 0) {
			time += hours + ":";
		}
		time += minutes < 10 ? "0" + minutes + ":" : "" + minutes + ":";
		time += seconds < 10 ? "0" + seconds : "" + seconds;
		return time;
	}
	
	/**
	 * Same layout as formatMillis but from whole seconds: 3725 gives "1:02:05".
	 */
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = (seconds % 3600) % 60;
		
		String time = "";
		if (hours > 0) {
			time += hours + ":";
		}
		time += minutes < 10 ? "0" + minutes + ":" : "" + minutes + ":";
		time += secs < 10 ? "0" + secs : "" + secs;
		return time;
	}
	
	/**
	 * Groups thousands with the default locale's separator, so 1234567 gives "1,234,567" in
	 * English locales.
	 */
	public static String formatCount(long count){
		DecimalFormat formatter = new DecimalFormat("#,###,##0");
		return formatter.format(count);
	}
	
	/**
	 * Two fields are read as minutes and seconds; three or more as hours, minutes and seconds,
	 * ignoring any extra fields. "1:02:05" gives 3725. A single field throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public static int parseDuration(String duration) {
		int hours = 0, minutes = 0, seconds = 0;
		String[] split = duration.split(":");
		if (split.length < 3) {
			minutes = Integer.parseInt(split[0]);
			seconds = Integer.parseInt(split[1]);
		} else {
			hours = Integer.parseInt(split[0]);
			minutes = Integer.parseInt(split[1]);
			seconds = Integer.parseInt(split[2]);
		}
		int totalSeconds = hours * 3600 + minutes * 60 + seconds;
		return totalSeconds;
	}
	
	/**
	 * Only the first ten characters are parsed. A null, empty or shorter source gives "Unkown",
	 * and a parse failure gives "".
	 */
	@SuppressLint("SimpleDateFormat")
	public static final String formatDate(String source) {
		String date = "";
		if (!TextUtils.isEmpty(source) && source.length() >= 10) {
			String sourceDate = source.substring(0, 10);
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-mm-dd");
			SimpleDateFormat formatter = new SimpleDateFormat("mm-dd-yyyy");
			try {
				date = formatter.format(parser.parse(sourceDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			date = "Unkown";
		}
		return date;
	}

	/**
	 * Reads the time part after "T": "PT1H2M5S" becomes "01:02:05" and then 3725 seconds. A
	 * missing minute or second counts as 00, so "PT45S" gives 45. Hours are read only between "T"
	 * and "H", so any day part before "T" is not counted.
	 */
	public static int parseIsoDuration(String isoDuration) {

		String time = "";

		boolean containsHours = false;
		boolean containsMinutes = false;
		boolean containsSeconds = false;

		if (isoDuration.contains("H")) {
			containsHours = true;
		}

		if (isoDuration.contains("M")) {
			containsMinutes = true;
		}

		if (isoDuration.contains("S")) {
			containsSeconds = true;
		}

		if (containsHours) {
			String hour = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("H"));

			if (hour.length() == 1) {
				hour = "0" + hour;
			}

			time += hour + ":";
		}

		if (containsMinutes) {
			String minute = null;
			if (containsHours) {
				minute = isoDuration.substring(isoDuration.indexOf("H") + 1, isoDuration.indexOf("M"));
			} else {
				minute = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("M"));
			}

			if (minute.length() == 1) {
				minute = "0" + minute;
			}

			time += minute + ":";
		} else {
			time += "00:";
		}

		if (containsSeconds) {
			String second = null;
			if (containsHours) {
				if (containsMinutes) {
					second = isoDuration.substring(isoDuration.indexOf("M") + 1, isoDuration.indexOf("S"));
				} else {
					second = isoDuration.substring(isoDuration.indexOf("H") + 1, isoDuration.indexOf("S"));
				}
			} else {
				if (containsMinutes) {
					second = isoDuration.substring(isoDuration.indexOf("M") + 1, isoDuration.indexOf("S"));
				} else {
					second = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("S"));
				}
			}
			if (second.length() == 1) {
				second = "0" + second;
			}
			time += second;
		} else {
			time += "00";
		}

		return parseDuration(time);
	}
}
