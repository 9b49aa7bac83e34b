/*
 * Shared base for builders that turn report data into a JasperPrint with DynamicReports. Callers
 * set margin, size, orientation and font through the fluent setters, then call build, which asks
 * the subclass for its JasperReportBuilder. Subclasses normally start from
 * getBaseJasperReportBuilder, which reads those settings at that moment, so the setters must come
 * first. The static styles and column and text helpers give reports the same top-aligned look, and
 * the nested adapter reads restaurant, table and waiter data from a DataService.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.FontUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.awt.Image;
import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ImageBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.style.PenBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.VerticalAlignment;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIExpression;
import net.sf.dynamicreports.report.exception.DRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.joda.time.DateTimeUtils;

public abstract class BaseJasperPrintBuilder implements JasperPrintBuilder {
	/**
	 * Built once during class initialisation and shared by every subclass.
	 */
	protected static final PenBuilder DEFAULT_PEN = DynamicReports.stl.pen1Point();
	protected static final StyleBuilder STYLE_DEFAULT = newStyle();
	/**
	 * Same top alignment as STYLE_DEFAULT plus 5 units of left padding; each call to newStyle
	 * returns a separate style.
	 */
	protected static final StyleBuilder STYLE_DEFAULT_PAD = newStyle().setLeftPadding(5);
	protected static final StyleBuilder STYLE_BOLD = newStyle().bold();

	/**
	 * These fields hold the page settings from the fluent setters; if never set, the numbers stay
	 * 0 and fontName and orientation stay null.
	 */
	private int margin;
	private String fontName;
	private int fontSize;
	private int width;
	private int height;
	private PageOrientation orientation;

	protected final DatabaseAdapter databaseAdapter;

	protected static String getDateTimeString() {
		// The time comes from Joda's DateTimeUtils, so a fixed clock set there also fixes the
		// printed date.
		return FormatterUtils.buildFullDateWithDayNameString(DateTimeUtils.currentTimeMillis(), SettingsStorage.getInstance());
	}

	protected static StyleBuilder newStyle() {
		return DynamicReports.stl.style()
				.setVerticalAlignment(VerticalAlignment.TOP);
	}

	protected static <T> TextColumnBuilder<T> newColumn(String title, String fieldName, DRIDataType<? super T, T> dataType) {
		return DynamicReports.col.column(title, fieldName, dataType).setStyle(STYLE_DEFAULT);
	}

	protected static <T> TextColumnBuilder<T> newColumnPad(String title, String fieldName, DRIDataType<? super T, T> dataType) {
		return DynamicReports.col.column(title, fieldName, dataType).setStyle(STYLE_DEFAULT_PAD);
	}

	protected static TextFieldBuilder<String> newTextField(String text) {
		return DynamicReports.cmp.text(text).setStyle(STYLE_DEFAULT);
	}

	protected static TextFieldBuilder<String> newBoldTextField(String text) {
		return DynamicReports.cmp.text(text).setStyle(STYLE_BOLD);
	}

	protected static ImageBuilder newImageField(Image image) {
		return DynamicReports.cmp.image(image);
	}

	protected static <T extends Number> TextFieldBuilder<T> newTextField(T number) {
        return DynamicReports.cmp.text(number).setStyle(STYLE_DEFAULT);
    }

    protected static <T> TextFieldBuilder<T> newTextField(DRIExpression<T> textExpression) {
        return DynamicReports.cmp.text(textExpression).setStyle(STYLE_DEFAULT);
    }

    protected static String addListMark(String string) {
		// Prefixes two spaces and a bullet, so "Soup" becomes "  • Soup".
		return "  \u2022 " + string;
	}

	protected BaseJasperPrintBuilder() {
		// The data service is taken from Main when the builder is constructed.
		this(new DefaultDatabaseAdapter(Main.getDataService()));
	}

	protected BaseJasperPrintBuilder(DatabaseAdapter databaseAdapter) {
		this.databaseAdapter = databaseAdapter;
	}

	protected JasperReportBuilder getBaseJasperReportBuilder() {
		// A null fontName, the state before setFontName, falls back to the default print font
		// family from FontUtils; fontSize has no such fallback and stays 0 if never set.
		String defaultFontName = fontName == null ? FontUtils.getInstance().getDefaultPrintFontFamily() : fontName;
		return DynamicReports.report()
				.setPageMargin(DynamicReports.margin(margin))
				.setDefaultFont(DynamicReports.stl.font()
						.setFontSize(fontSize)
						.setFontName(defaultFontName))
				.setPageFormat(width, height, orientation);
	}

	@Override
	public final JasperPrintBuilder setFontSize(int fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	public int getFontSize() {
		return fontSize;
	}

	@Override
	public final JasperPrintBuilder setMargin(int margin) {
		this.margin = margin;
		return this;
	}

	@Override
	public final JasperPrintBuilder setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	@Override
	public final JasperPrintBuilder setFontName(String fontName) {
		this.fontName = fontName;
		return this;
	}

	@Override
	public JasperPrintBuilder setOrientation(PageOrientation orientation) {
		this.orientation = orientation;
		return this;
	}

	@Override
	public final Optional<JasperPrint> build() {
		try {
			// A DRException from the subclass's builder or from filling the report goes to
			// DevExceptionHandler and becomes absent, which callers such as
			// DefaultJasperPrintFactory drop instead of failing.
			return Optional.of(getJasperReportBuilder().toJasperPrint());
		} catch (DRException ex) {
			DevExceptionHandler.handle(ex);
			return Optional.absent();
		}
	}

	/**
	 * Called anew on every build; the result must carry the whole report.
	 */
	protected abstract JasperReportBuilder getJasperReportBuilder();

	protected String getNameForSeat(int numSeat) {
		// Seat 0 stands for all seats; any other number fills the resource pattern through
		// MessageFormat, which applies locale number grouping, so 1200 may print as 1,200.
		return numSeat == 0 ? R.string("seat_all") : MessageFormat.format(R.string("seat_num"), numSeat);
	}

	protected String getShortNameForSeat(int numSeat) {
		return numSeat == 0 ? R.string("seat_all") : MessageFormat.format(R.string("seat_num_short"), numSeat);
	}

	/**
	 * Restaurant details are read on each call, so names, headers and footers changed in Marketing
	 * print without a restart (the terminal keeps one adapter for all its prints).
	 */
	public static class DefaultDatabaseAdapter implements DatabaseAdapter {
		private final DataService dataService;

		public DefaultDatabaseAdapter(DataService dataService) {
			this.dataService = dataService;
		}

		private RestaurantDetails restaurantDetails() {
			try {
				// A ServiceException is rethrown wrapped in TemporaryRethrow, the same way as the
				// other lookups here.
				return dataService.getRestaurantDetails();
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
		}

		@Override
		public String getTableName(int tableNumber) {
			try {
				// The service's result is returned as is, null included.
				return dataService.getTableName(tableNumber);
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
		}

		@Override
		public Optional<String> getWaiterName(long waiterId) {
			try {
				// A missing user gives absent rather than null; a user with a null name also gives
				// absent, since fromNullable treats a null result that way.
				return Optional.fromNullable(new Function<User, String>() {
					@Nullable
					@Override
					public String apply(@Nullable User input) {
						return input != null ? input.getName() : null;
					}
				}.apply(dataService.getUserById(waiterId)));
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
		}

		@Override
		public String getRestaurantName() {
			// A null RestaurantDetails from the service would make this and the two lookups below
			// throw NullPointerException.
			return restaurantDetails().getName();
		}

		@Override
		public List<String> getHeaderPrintInfo() {
			return restaurantDetails().getHeaderPrintInfo();
		}

		@Override
		public List<String> getFooterPrintInfo() {
			return restaurantDetails().getFooterPrintInfo();
		}
	}
}
