/*
 * Static helpers for a JavaFX desktop client: day and hour bounds from a Calendar, null and
 * emptiness checks, stylesheet choice by screen height, zip packing, today's worked time from
 * timesheets, time formatting, email checks, cached file lookup, opening a browser and a
 * fade-in/fade-out toast. Several helpers chain together. getTotalByTodayInMillis builds today's
 * start with prepareStartPeriodDate and snaps it with trimToTenSeconds. manageCss names its main
 * sheet through calculateCssString and calculateRatio. compressToZip sends each directory to
 * compressDirectory, which calls compressFile with the directory as root so entry names keep the
 * folder. The PD_* flag fields are shared public static state read by both period methods.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.CouchHelperFacade;
import com.zaldevik.bl.FileCacheFacade;
import com.zaldevik.bl.MainFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.fx.app.resources.R;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private Utils() {
	}

	/**
	 * A null array gives false instead of throwing; List.contains uses equals, so a null object
	 * matches a null element.
	 */
	public static <T> boolean arrayContains(T[] array, T object) {
		return array != null && Arrays.asList(array).contains(object);
	}

	public static final long MINUTE_IN_MILLIS = 60 * 1000;

	/**
	 * With all four flags set, the result is local midnight at the start of the date's day in the
	 * default time zone.
	 */
	public static long prepareStartPeriodDate(Date date) {
		return prepareStartPeriodDate(date, PD_HOUR | PD_MINUTE | PD_SECOND | PD_MILLISECOND);
	}

	/**
	 * Each set flag resets that one field to its minimum; fields with unset flags keep the date's
	 * value. Example: PD_MINUTE|PD_SECOND|PD_MILLISECOND on 14:37:12.500 gives 14:00:00.000.
	 */
	public static long prepareStartPeriodDate(Date date, int flags) {
		GregorianCalendar start = new GregorianCalendar();
		start.setTime(date);

		if ((flags & PD_HOUR) != 0) {
			start.set(Calendar.HOUR_OF_DAY, start
					.getActualMinimum(Calendar.HOUR_OF_DAY));
		}
		if ((flags & PD_MINUTE) != 0) {
			start.set(Calendar.MINUTE, start
					.getActualMinimum(Calendar.MINUTE));
		}

		if ((flags & PD_SECOND) != 0) {
			start.set(Calendar.SECOND, start
					.getActualMinimum(Calendar.SECOND));
		}
		if ((flags & PD_MILLISECOND) != 0) {
			start.set(Calendar.MILLISECOND, start
					.getActualMinimum(Calendar.MILLISECOND));
		}

		return start.getTimeInMillis();
	}

	public static long prepareEndPeriodDate(Date date) {
		return prepareEndPeriodDate(date, PD_HOUR | PD_MINUTE | PD_SECOND | PD_MILLISECOND);
	}

	/**
	 * Mirrors prepareStartPeriodDate but uses maximums, so all four flags turn any time into
	 * 23:59:59.999 of the same day.
	 */
	public static long prepareEndPeriodDate(Date date, int flags) {
		GregorianCalendar end = new GregorianCalendar();
		end.setTime(date);

		if ((flags & PD_HOUR) != 0) {
			end.set(Calendar.HOUR_OF_DAY, end
					.getActualMaximum(Calendar.HOUR_OF_DAY));
		}
		if ((flags & PD_MINUTE) != 0) {
			end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		}
		if ((flags & PD_SECOND) != 0) {
			end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		}
		if ((flags & PD_MILLISECOND) != 0) {
			end.set(Calendar.MILLISECOND, end
					.getActualMaximum(Calendar.MILLISECOND));
		}

		return end.getTimeInMillis();
	}

	public static Date tomorrowDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Adding to DAY_OF_MONTH rolls over into the next month or year, and the current time of
		// day is kept.
		c.add(Calendar.DAY_OF_MONTH, 1);

		return c.getTime();
	}

	/**
	 * The values are distinct powers of two so they can be OR-ed. The fields are not final, so
	 * assigning to one changes what that flag means for every caller.
	 */
	public static int PD_HOUR = 1, PD_MINUTE = 2, PD_SECOND = 4, PD_MILLISECOND = 8;

	public static boolean objectsEqual(Object o1, Object o2) {
		// Two nulls count as equal; a single null is never equal to a non-null value.
		return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
	}

	public static void manageCss(Scene scene, MainFacade main, SettingsFacade settings) {
		// Clearing first keeps repeated calls from stacking sheets. The order is the size-specific
		// root sheet, then app.css, then common.css. A missing resource makes getResource return
		// null and toExternalForm throw.
		scene.getStylesheets().clear();
		scene
				.getStylesheets()
				.add(
						R.class.getResource(settings.getCssPath()+ calculateCssString(main) + ".css")
								.toExternalForm());
		scene.getStylesheets().add(R.class.getResource(settings.getCssPath()+"app.css").toExternalForm());
		scene.getStylesheets().add(R.class.getResource("common.css").toExternalForm());
	}

	public static void manageCss(ObservableList<String> styleSheets, MainFacade main, SettingsFacade settings) {
		// Unlike the Scene overload, this appends without clearing and resolves the root sheet
		// under "css/" rather than the settings path.
		styleSheets
				.add(R.class.getResource("css/" + calculateCssString(main) + ".css").toExternalForm());
		styleSheets.add(R.class.getResource(settings.getCssPath()+"app.css").toExternalForm());
		styleSheets.add(R.class.getResource("common.css").toExternalForm());

	}

	public static String calculateCssString(MainFacade main) {
		// A 900-pixel-high screen gives "root8".
		return "root" + calculateRatio(main);
	}

	public static int calculateRatio(MainFacade main) {

		int height = 0;

		// Null bounds leave height at 0, which selects the smallest ratio, 4.
		if (main.getPrimaryScreenBounds() != null) {
			height = (int) main.getPrimaryScreenBounds().getHeight();
		}
		int result = 4;
		// Thresholds are tested in ascending order and each overwrites the last, so the highest
		// one met wins: a height of 1000 passes 700 and 900, giving 8.
		if (height >= 700) {
			result = 6;
		}
		if (height >= 900) {
			result = 8;
		}
		if (height >= 1100) {
			result = 10;
		}

		return result;
	}

	public static boolean isDateRangeCorrect(Date startDate, Date endDate) {
		// Equal dates count as a valid range; a null date throws NullPointerException.
		return startDate.getTime() <= endDate.getTime();
	}

	public static boolean isAnyNull(Object... objects) {
		// No arguments gives false.
		return Iterables.contains(Arrays.asList(objects), null);
	}

	public static boolean isAllNonNull(Object... objects) {
		return !isAnyNull(objects);
	}

	public static boolean isAllNull(Object... objects) {
		// Guava's find returns its default null when nothing is non-null, so no arguments gives
		// true.
		return Iterables.<Object> find(Arrays.asList(objects),
				Predicates.notNull(), null) == null;
	}

	public static void requireNonNull(Object... objects) {
		if (Utils.isAnyNull(objects)) {
			throw new NullPointerException();
		}
	}

	public static void requireNonEmpty(Collection... collections) {
		// A null collection among the arguments throws NullPointerException from isEmpty, not
		// IllegalArgumentException.
		for (Collection collection : collections) {
			if (collection.isEmpty()) {
				throw new IllegalArgumentException();
			}
		}
	}

	public static void requireNonEmpty(String... strings) {
		for (String str : strings) {
			if (str.isEmpty()) {
				throw new IllegalArgumentException();
			}
		}
	}

	public static boolean isNullOrEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNullOrEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	public static <T> Optional<T> lastItemOf(List<T> list) {
		// The result is absent for a null or empty list, and also when the last element itself is
		// null.
		return Optional.fromNullable(isNullOrEmpty(list) ? null : list.get(list
				.size() - 1));
	}

	public static <T> T supplyResultIfNull(T value, Supplier<T> supplier) {
		// The supplier runs only when value is null; Guava's or throws if the supplier then
		// returns null.
		return Optional.fromNullable(value).or(supplier);
	}

	public static String defaultStringIfEmpty(String value, String defaultValue) {
		return !isNullOrEmpty(value) ? value : defaultValue;
	}

	public static void hidePopupIfNotNull(Popup popup) {
		if (popup != null) {
			popup.hide();
		}
	}

	/**
	 * Returns the first IPv4 address of the first interface that is up and not loopback, in
	 * enumeration order, or null when there is none. SocketException is rethrown unchecked.
	 */
	public static Inet4Address getLocalIPv4() {
		Enumeration<NetworkInterface> ifaces;

		try {
			ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces != null && ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback()) {
					continue;
				}

				Enumeration<InetAddress> addresses = iface
						.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address) {
						return (Inet4Address) address;
					}
				}
			}
		} catch (SocketException ex) {
			throw new RuntimeException(ex);
		}
		return null;
	}

	private static void compressDirectory(File dir, ZipOutputStream zos) throws IOException {
		// The pre-order walk also visits the directory itself and its subdirectories; only regular
		// files become entries, so empty directories leave no trace in the archive.
		for (File f : Files.fileTreeTraverser().preOrderTraversal(dir)) {
			if (f.isFile())
				compressFile(f, zos, dir);
		}
	}

	private static void compressFile(File file, ZipOutputStream zos, File root) {
		String zipEntryName = file.getName();

		// With a root, the entry name is the root's own name joined with the file's path below the
		// root, so the top folder appears in the archive.
		if (root != null) {

			String rootPath = root.getAbsolutePath();
			String filePath = file.getAbsolutePath();

			// Checks by string prefix that the file's absolute path lies under the root.
			if (filePath.indexOf(rootPath) != 0) {
				throw new IllegalStateException();
			}

			String relativeFilePath = filePath.substring(rootPath.length());

			zipEntryName = Joiner.on(File.separator).join(root.getName(), relativeFilePath);
		}

		ZipEntry zipEntry = new ZipEntry(zipEntryName);
		FileInputStream fileInputStream = null;
		// An IOException while writing escapes as a RuntimeException; the input stream is still
		// closed in finally, and a close failure goes to DevExceptionHandler.
		try {
			fileInputStream = new FileInputStream(file);
			zos.putNextEntry(zipEntry);
			ByteStreams.copy(fileInputStream, zos);
			zos.closeEntry();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					DevExceptionHandler.handle(e);
				}
			}
		}
	}

	private static void compressFile(File file, ZipOutputStream zos) {
		compressFile(file, zos, null);
	}

	/**
	 * Directories are expanded recursively; any other entry becomes one entry named only by its
	 * file name. The zip stream is closed in finally and close errors are ignored.
	 */
	public static void compressToZip(File zipFile, List<File> files)
			throws FileNotFoundException {
		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
			for (File file : files) {
				if (file.isDirectory()) {
					compressDirectory(file, zos);
				} else {
					compressFile(file, zos);
				}
			}
		} catch (IOException e) {
			DevExceptionHandler.handle(e);
		} finally {
			if (zos != null)
				try {
					zos.close();
				} catch (IOException e) {
					// NOP
				}
		}
	}

	/**
	 * Adds up today's time across the sheets, with every interval start clipped to today's
	 * midnight. Finished sheets add clock-out minus start. An open sheet counts only if it is last
	 * in the list and adds now minus start. Example: 08:00–12:00 plus an open sheet from 13:00
	 * with now at 15:00:07 gives 6h00m07s, trimmed to 6h00m00s.
	 */
	public static long getTotalByTodayInMillis(List<UserTimeSheet> sheets) {
		final Date today = new Date();
		final long todayStart = trimToTenSeconds(prepareStartPeriodDate(today));
		long result = 0;
		for (UserTimeSheet sheet : sheets) {
			// Skips finished sheets that ended at or before midnight, since they hold no time from
			// today.
			if (!sheet.getIsClockedIn() && sheet.getClockedOut() <= todayStart) {
				continue;
			}

			long startCalculationPoint = sheet.getClockedIn();
			if (startCalculationPoint <= todayStart) {
				startCalculationPoint = todayStart;

			}

			if (!sheet.getIsClockedIn()) {
				result += sheet.getClockedOut() - startCalculationPoint;
			}
			// indexOf uses equals and scans linearly, so an open sheet counts only when its first
			// equal occurrence sits at the last index.
			if (sheets.indexOf(sheet) == sheets.size() - 1 && sheet.getIsClockedIn()) {
				result += System.currentTimeMillis() - startCalculationPoint;
			}
		}
		return trimToTenSeconds(result);
	}

	public static long getTotalByTodayInMinutes(List<UserTimeSheet> sheets) {
		final long inMillis = getTotalByTodayInMillis(sheets);
		// Rounds to the nearest minute rather than truncating: 150000 ms is 2.5 minutes and
		// becomes 3.
		return Math.round(inMillis / (MINUTE_IN_MILLIS * 1d));
	}

	public static long trimToTenSeconds(long timeInMilis) {
		// Rounds down to a 10-second boundary: 125400 ms becomes 120000 ms.
		final long secondsAndMilllissPart = (10 * 1000);
		return (timeInMilis / secondsAndMilllissPart) * secondsAndMilllissPart;
	}

	/**
	 * Pads each part to two digits only when it is below 10: (7, 5) gives "07:05" and (12, 30)
	 * gives "12:30".
	 */
	public static String formatTime(int hour, int minute) {
		StringBuilder stringBuilder = new StringBuilder();

		if (hour < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(hour);

		stringBuilder.append(":");

		if (minute < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(minute);

		return stringBuilder.toString();
	}

	public static String formatTime(List<Integer> value) {
		// Expects the hour at index 0 and the minute at index 1; a shorter list throws
		// IndexOutOfBoundsException.
		return formatTime(value.get(0), value.get(1));

	}

	private static final String SUPPORTED_JAVA_VERSION = "1.8.0_40";

	public static boolean isJavaVersionSupported() {
		 return true;
	}

	public static boolean isValidEmailAddress(String email) {
		// The whole string must match: a local part, an @, then either a bracketed dotted quad or
		// dot-separated labels ending in a top-level part of at least two letters. A null email
		// throws from matcher.
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		java.util.regex.Matcher m = p.matcher(email);
		return m.matches();
	}

	public static File getCouchFileFromFileCache(String fileId,
			CouchHelperFacade helper, FileCacheFacade  facade) throws IOException {
		// With the cache enabled, a miss downloads into the cache and a hit is read through the
		// cache facade; with it disabled, the file is downloaded directly each time.
		if (FileCache.isEnabled()) {
			if (!FileCache.contains(fileId)) {
				return helper.downloadFileToCache(fileId);
			} else {
				return facade.getFile(fileId);
			}
		} else {
			return helper.downloadFile(fileId);
		}
	}

	public static void openWebpage(URI uri) {
		Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop
				.getDesktop() : null;
		// Does nothing on platforms without desktop or browse support; browse failures are only
		// printed.
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				desktop.browse(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Animation createToast(final Node node) {
		// Opacity is set to 0 first so the node stays hidden until the animation starts. Two
		// auto-reversed 750 ms cycles fade in and then back out over 1.5 s. The caller must play
		// the returned animation.
		node.setOpacity(0);
		final FadeTransition animation = new FadeTransition(Duration.millis(750), node);
		animation.setFromValue(0);
		animation.setToValue(1);
		animation.setCycleCount(2);
		animation.setAutoReverse(true);
		return animation;
	}

	private final static Logger log = LoggerFactory.getLogger(Utils.class);
}
