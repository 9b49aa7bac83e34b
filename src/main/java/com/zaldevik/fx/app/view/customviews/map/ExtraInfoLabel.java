/*
 * Builds a map label for one table out of bordered cells: the table number on the left, the table
 * name above the user name in the middle, and the tickets total on the right, plus an inactivity
 * strip and two status icons. Every size and position comes from property bindings, not fixed
 * coordinates. Each cell is a Rectangle sized and placed by its Label, and every Rectangle's fill
 * and stroke follow the shared background and border properties, so one change recolors the whole
 * label. After construction, listeners on the table view's inactivity, selection and filled state
 * update those shared properties and the strip. The position strategy centers the finished label
 * just below the table shape.
 */
package com.zaldevik.fx.app.view.customviews.map;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.ItemTableView;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

/**
 * Representation of the label as the group of elements:
 *      Number of the table
 *      Name of the table
 *      Cashier's name
 *      Total Price
 *
 * Each element is the combination of the Rectangle and the Label.
 */
public class ExtraInfoLabel extends InfoLabel {
    /**
     * Both icons are loaded once, when the class initializes, and are shared by every instance;
     * each label only wraps them in its own ImageView.
     */
    private static final Image LIVE_ORDER_IMAGE = new Image(ItemTableView.class.
            getResourceAsStream("/com/zaldevik/fx/app/resources/icons/pencil.png"));
    private static final Image SELF_SERVICE_IMAGE = new Image(ItemTableView.class.
            getResourceAsStream("/com/zaldevik/fx/app/resources/icons/icon-selfservice.png"));

    /**
     * Width and height in pixels of both icons; the icon offsets computed in constructInfoLabel
     * subtract this value.
     */
    private static final double IMAGE_ICON_SIZE = 20.0f;

    /**
     * Base size of the number cell; constructInfoLabel may enlarge it depending on the computed
     * ratio, and the price cell reuses the chosen width as its minimum.
     */
    private static final int NUMBER_LABEL_PREF_WIDTH = 35;
    private static final int NUMBER_LABEL_PREF_HEIGHT = 45;
    private static final int NAME_LABEL_PREF_WIDTH = 90;
    private static final int NAME_LABEL_MAX_WIDTH = 120;

    private static final int LABEL_PADDING = 5;

    /**
     * Alpha values the filled-state listener writes into the background color: empty tables get a
     * translucent label, occupied ones an opaque one.
     */
    public static final double EMPTY_TABLE_LABEL_OPACITY = 0.7;
    public static final double NONEMPTY_TABLE_LABEL_OPACITY = 1.0;

    /**
     * These theme colors are read from the settings once, at class initialization, so a theme
     * switched later is not picked up by labels of this class.
     */
    private static final Color DEFAULT_LABEL_BG = SettingsStorage.getInstance().getTheme() == SettingsFacade.LIGHT_THEME ?
            Color.rgb(250, 250, 250, 0.7) : Color.rgb(45, 45, 45, 0.7);
    private static final Color DEFAULT_LABEL_TEXT_COLOR = SettingsStorage.getInstance().getTheme() == SettingsFacade.LIGHT_THEME ?
            Color.rgb(31, 31, 31) : Color.WHITE;
    private static final Color DEFAULT_LABEL_BORDER_COLOR = SettingsStorage.getInstance().getTheme() == SettingsFacade.LIGHT_THEME ?
            Color.rgb(31, 31, 31) : Color.rgb(94, 93, 93);
    private static final Color SELECTED_TABLE_LABEL_BORDER_COLOR = SettingsStorage.getInstance().getTheme() == SettingsFacade.LIGHT_THEME ?
            Color.BLACK : Color.rgb(94, 93, 93);

    /**
     * Supplies the number, name, user name, total and state flags this label displays and reacts
     * to.
     */
    private final TablesMapItemView tablesMapItemView;

    //default state
    private ObjectProperty<Color> labelBackground = new SimpleObjectProperty<>(this,"labelBackground",DEFAULT_LABEL_BG);
    private ObjectProperty<Color> labelTextColor = new SimpleObjectProperty<>(this,"labelTextColor",DEFAULT_LABEL_TEXT_COLOR);
    /**
     * Bound as the stroke of all four cell rectangles; the selection listener swaps it between the
     * default and the selected border color.
     */
    private ObjectProperty<Color> labelBorderColor = new SimpleObjectProperty<>(this,"labelBorderColor",DEFAULT_LABEL_BORDER_COLOR);

    /**
     * Starts at the empty value, matching the 0.7 alpha already in the default background, so
     * nothing has to run before the first filled-state change.
     */
    private final DoubleProperty labelOpacity = new SimpleDoubleProperty(this, "labelOpacity",EMPTY_TABLE_LABEL_OPACITY);

    public ExtraInfoLabel(TablesMapItemView tablesMapItemView) {
        this.tablesMapItemView = tablesMapItemView;
        constructInfoLabel();
    }

    private void constructInfoLabel() {
        int numberLabelPrefWidth = NUMBER_LABEL_PREF_WIDTH;
        int numberLabelPrefHeight = NUMBER_LABEL_PREF_HEIGHT;
        // Only ratio values 10 and 12 change the number cell: 10 widens it to 40, 12 makes it 45
        // by 55 instead of 35 by 45, and any other value keeps the defaults.
        int chosenRatio = Utils.calculateRatio(Main.getInstance());

        switch (chosenRatio) {
            case 10:
                numberLabelPrefWidth = 40;
                break;
            case 12:
                numberLabelPrefWidth = 45;
                numberLabelPrefHeight = 55;
                break;
            default:
        }

        /**
         * Construction of the table number label [*]
         *
         * [*]
         */

        Rectangle tableNumberRect = new Rectangle();
        tableNumberRect.fillProperty().bind(labelBackground);
        tableNumberRect.strokeProperty().bind(labelBorderColor);

        Label tableNumberLabel = new Label();
        // Set once rather than bound, so the label keeps the table number it had at construction.
        tableNumberLabel.textProperty().setValue(Integer.toString(tablesMapItemView.getTableNumber()));
        tableNumberLabel.getStyleClass().addAll("font_roboto_boldcond", "txt_size_20");
        tableNumberLabel.setPrefWidth(numberLabelPrefWidth);
        tableNumberLabel.setPrefHeight(numberLabelPrefHeight);
        tableNumberLabel.setTextAlignment(TextAlignment.CENTER);
        tableNumberLabel.setAlignment(Pos.CENTER);
        tableNumberLabel.textFillProperty().bind(labelTextColor);

        // The rectangle copies the label's size, so the label's preferred size decides the cell
        // and the rectangle only draws its background and border.
        tableNumberRect.widthProperty().bind(tableNumberLabel.widthProperty());
        tableNumberRect.heightProperty().bind(tableNumberLabel.heightProperty());

        /**
         * Construction of the table name label [*]
         *
         * [_][*]
         */

        Rectangle tableNameRect = new Rectangle();
        tableNameRect.fillProperty().bind(labelBackground);
        tableNameRect.strokeProperty().bind(labelBorderColor);


        Label tableNameLabel = new Label();
        tableNameLabel.textProperty().bind(tablesMapItemView.tableNameProperty());
        tableNameLabel.getStyleClass().addAll("font_roboto_boldcond", "txt_size_14");
        // Half the number cell's height, so the name row and the user name row together match the
        // number cell; a 45 high cell gives two rows of 22.5.
        tableNameLabel.prefHeightProperty().bind(tableNumberLabel.heightProperty().multiply(0.5));
        tableNameLabel.setTextAlignment(TextAlignment.LEFT);
        tableNameLabel.setAlignment(Pos.CENTER_LEFT);
        // The number label is never moved from x 0, so starting at its width puts the name cell
        // directly right of it.
        tableNameLabel.layoutXProperty().bind(tableNumberLabel.widthProperty());
        tableNameLabel.layoutYProperty().bind(tableNumberLabel.layoutYProperty());
        tableNameLabel.setPrefWidth(NAME_LABEL_PREF_WIDTH);
        // The name cell prefers 90 pixels and is capped at 120; the price cell's x follows
        // whatever width it actually gets.
        tableNameLabel.setMaxWidth(NAME_LABEL_MAX_WIDTH);
        tableNameLabel.textFillProperty().bind(labelTextColor);

        tableNameRect.heightProperty().bind(tableNameLabel.heightProperty());
        tableNameRect.widthProperty().bind(tableNameLabel.widthProperty());
        tableNameRect.layoutXProperty().bind(tableNameLabel.layoutXProperty());
        tableNameRect.layoutYProperty().bind(tableNameLabel.layoutYProperty());


        /**
         * Construction of the user name label [*]
         *
         * [_]
         * [*]
         */

        Rectangle userNameRect = new Rectangle();
        userNameRect.fillProperty().bind(labelBackground);

        Label userNameLabel = new Label();
        userNameLabel.textProperty().bind(tablesMapItemView.usernameProperty());
        userNameLabel.getStyleClass().addAll("font_roboto_boldcond", "txt_size_14");
        userNameLabel.prefHeightProperty().bind(tableNumberLabel.heightProperty().multiply(0.5));
        userNameLabel.setTextAlignment(TextAlignment.LEFT);
        userNameLabel.setAlignment(Pos.CENTER_LEFT);

        userNameLabel.layoutXProperty().bind(tableNumberLabel.widthProperty());
        // Second row: number y plus the name height, e.g. 0 + 22.5 = 22.5.
        userNameLabel.layoutYProperty().bind(tableNumberLabel.layoutYProperty().add(tableNameLabel.heightProperty()));
        // Capped at the name's preferred width of 90 while its preferred width follows the name
        // label's, so this row stays at most 90 even if the name cell widens toward 120.
        userNameLabel.setMaxWidth(NAME_LABEL_PREF_WIDTH);
        userNameLabel.prefWidthProperty().bind(tableNameLabel.prefWidthProperty());
        userNameLabel.textFillProperty().bind(labelTextColor);

        userNameRect.heightProperty().bind(userNameLabel.heightProperty());
        userNameRect.widthProperty().bind(userNameLabel.widthProperty());
        userNameRect.layoutXProperty().bind(userNameLabel.layoutXProperty());
        userNameRect.layoutYProperty().bind(userNameLabel.layoutYProperty());
        userNameRect.strokeProperty().bind(labelBorderColor);

        /**
         * Construction of the price label [*]
         *
         * [_][*]
         *[ _ ][_]
         */

        Rectangle priceRect = new Rectangle();
        priceRect.fillProperty().bind(labelBackground);

        Label priceLabel = new Label();

        priceLabel.textProperty().bind(tablesMapItemView.ticketsTotalProperty());

        priceLabel.getStyleClass().addAll("font_roboto_boldcond", "txt_size_16");
        // Full number-cell height, so the total spans both middle rows.
        priceLabel.prefHeightProperty().bind(tableNumberLabel.heightProperty());
        priceLabel.setTextAlignment(TextAlignment.CENTER);
        priceLabel.setAlignment(Pos.CENTER);

        // Starts where the name cell actually ends, e.g. number width 35 plus name width 90 gives
        // x 125.
        priceLabel.layoutXProperty().bind(tableNameLabel.layoutXProperty().add(tableNameLabel.widthProperty()));
        priceLabel.layoutYProperty().bind(tableNumberLabel.layoutYProperty());
        // A short total still yields a cell at least as wide as the number cell.
        priceLabel.setMinWidth(numberLabelPrefWidth);
        priceLabel.textFillProperty().bind(labelTextColor);

        priceRect.heightProperty().bind(priceLabel.heightProperty());
        priceRect.widthProperty().bind(priceLabel.widthProperty());
        priceRect.layoutXProperty().bind(priceLabel.layoutXProperty());
        priceRect.layoutYProperty().bind(priceLabel.layoutYProperty());
        priceRect.strokeProperty().bind(labelBorderColor);

        /**
         * Construction of the inactivity indicator: a thin strip at the bottom of the table number,
         * filled with the color of the current inactivity alert and hidden while the alert is NONE.
         */
        Rectangle activityRect = new Rectangle();

        // The listener fires only on changes, which is why the strip is hidden explicitly below;
        // whenever it becomes visible it takes the new alert's color.
        tablesMapItemView.inactivityAlertProperty().addListener(new ChangeListener<TablesMapItemView.InactivityAlert>() {
            @Override
            public void changed(ObservableValue<? extends TablesMapItemView.InactivityAlert> observableValue, TablesMapItemView.InactivityAlert inactivityAlert, TablesMapItemView.InactivityAlert newValue) {
                if (newValue.equals(TablesMapItemView.InactivityAlert.NONE)) {
                    activityRect.setVisible(false);
                } else {
                    activityRect.setFill(newValue.getColor());
                    activityRect.setVisible(true);
                }
            }
        });


        activityRect.widthProperty().bind(tableNumberRect.widthProperty());
        // The strip is one tenth of the number cell's height and as wide as it.
        activityRect.heightProperty().bind(tableNumberRect.heightProperty().multiply(0.1));

        activityRect.layoutXProperty().bind(tableNumberRect.layoutXProperty());
        // y = cell height minus strip height lays the strip along the cell's bottom edge, e.g. 45
        // - 4.5 = 40.5.
        activityRect.layoutYProperty().bind(activityRect.heightProperty().negate().add(tableNumberRect.heightProperty()));
        activityRect.setVisible(false);

        /**
         * Combination of small picture which shows if the ticket on the particular table is live or not [*]
         *
         *[_][*]
         */

        ImageView liveOrderImageView = new ImageView(LIVE_ORDER_IMAGE);
        liveOrderImageView.setFitWidth(IMAGE_ICON_SIZE);
        liveOrderImageView.setFitHeight(IMAGE_ICON_SIZE);

        liveOrderImageView.setImage(LIVE_ORDER_IMAGE);
        liveOrderImageView.visibleProperty().bind(tablesMapItemView.liveProperty());

        // Right-aligned inside the price cell with a 2 pixel margin: x = price x + price width -
        // 20 - 2, e.g. 125 + 50 - 22 = 153.
        liveOrderImageView.layoutXProperty().bind(priceLabel.layoutXProperty()
                .add(priceLabel.widthProperty())
                .subtract(liveOrderImageView.fitWidthProperty())
                .subtract(2.0d));

        // y = price y - 20 puts the icon just above the label, outside the cells.
        liveOrderImageView.layoutYProperty().bind(priceLabel.layoutYProperty().subtract(liveOrderImageView.fitHeightProperty()));

        ImageView selfServiceImageView = new ImageView(SELF_SERVICE_IMAGE);
        selfServiceImageView.setFitWidth(IMAGE_ICON_SIZE);
        selfServiceImageView.setFitHeight(IMAGE_ICON_SIZE);

        selfServiceImageView.setImage(SELF_SERVICE_IMAGE);
        selfServiceImageView.visibleProperty().bind(tablesMapItemView.selfServiceProperty());
        // Sits left of the live icon with a 2 pixel gap, e.g. 153 - 2 - 20 = 131; it is bound to
        // the live icon's position, not its visibility, so the slot stays the same when the live
        // icon is hidden.
        selfServiceImageView.layoutXProperty().bind(liveOrderImageView.layoutXProperty()
                        .subtract(2.0d)
                        .subtract(liveOrderImageView.fitWidthProperty()));

        selfServiceImageView.layoutYProperty().bind(liveOrderImageView.layoutYProperty());

        // Children paint in the order added, so each rectangle goes in before its label to stay
        // behind the text, the strip after the cells to draw over the number cell, and the icons
        // last on top.
        getChildren().add(tableNumberRect);
        getChildren().add(tableNumberLabel);

        getChildren().add(tableNameRect);
        getChildren().add(tableNameLabel);

        getChildren().add(userNameRect);
        getChildren().add(userNameLabel);

        getChildren().add(priceRect);
        getChildren().add(priceLabel);

        getChildren().add(activityRect);

        getChildren().add(liveOrderImageView);
        getChildren().add(selfServiceImageView);

        // Lays out the children now so the labels get sizes from their preferred sizes before the
        // size bindings below first read them.
        layout();

        labelHeight.bind(tableNumberLabel.heightProperty());
        // Sums the three cells of the top row; the user name cell sits under the name cell and
        // adds no width.
        labelWidth.bind(tableNumberLabel.widthProperty().add(tableNameLabel.widthProperty()).add(priceLabel.widthProperty()));

        tablesMapItemView.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    labelBorderColor.setValue(SELECTED_TABLE_LABEL_BORDER_COLOR);
                } else {
                    labelBorderColor.setValue(DEFAULT_LABEL_BORDER_COLOR);
                }
            }
        });


        tablesMapItemView.filledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    labelOpacity.setValue(EMPTY_TABLE_LABEL_OPACITY);
                } else {
                    labelOpacity.setValue(NONEMPTY_TABLE_LABEL_OPACITY);
                }
            }
        });

        // Rebuilds the background with the same RGB and the new alpha; every rectangle fill is
        // bound to labelBackground, so all cells fade together while the text stays opaque, e.g.
        // filled turning true moves alpha from 0.7 to 1.0.
        labelOpacity.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                Color currentColor = labelBackground.getValue();
                labelBackground.set(new Color(currentColor.getRed(),currentColor.getGreen(), currentColor.getBlue(), newValue.doubleValue()));
            }
        });
    }

    @Override
    TablesMapItemView.LabelPositionStrategy getLabelPositionStrategy() {
        return new TablesMapItemView.LabelPositionStrategy() {
            @Override
            public TablesMapItemView.LabelPositionStrategy.PointBinding getPointBinding(InfoLabel infoLabel, TablesMapItemView tableItemView) {
                // x = (shape width - label width) / 2 + minX + translateX centers the label, e.g.
                // (100 - 160) / 2 + 0 + 50 = 20; y = translateY + maxY + 2 puts it two pixels
                // below the shape. The layout bounds are read once, when the binding is built;
                // only the label width and the translations stay live.
                return new TablesMapItemView.LabelPositionStrategy.PointBinding(
                        infoLabel.labelWidthProperty().negate().add(tableItemView.getFxShape().getLayoutBounds().getWidth()).divide(2.0d).add(tableItemView.getFxShape().getLayoutBounds().getMinX()).add(tableItemView.getFxShape().translateXProperty()),
                        tableItemView.getFxShape().translateYProperty().add(tableItemView.getFxShape().getLayoutBounds().getMaxY()).add(2.0d)
                );
            }
        };
    }

}
