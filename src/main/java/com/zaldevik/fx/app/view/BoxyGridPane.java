/*
 * Empty GridPane subclass; ClocksTabView uses it as its base class.
 */
package com.zaldevik.fx.app.view;

import javafx.scene.layout.GridPane;

public class BoxyGridPane extends GridPane {}
