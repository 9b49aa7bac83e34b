/*
 * Callback that receives the tree cell item which has just gained focus.
 */
package com.zaldevik.fx.app.view.customviews.treeviews;

import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;

public interface TreeCellFocusListener {
    public void onFocusIn(TreeCellQuestionsProduct item);
}
