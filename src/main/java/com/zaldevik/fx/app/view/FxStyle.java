package com.zaldevik.fx.app.view;

import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;

/**
 * Wraps a fixed group of nodes so style classes can be changed on all of them at once; each method
 * returns this for chaining.
 */
@SuppressWarnings("UnusedDeclaration")
public class FxStyle {

    /**
     * Creates a new {@link FxStyle} object and operates on the passed nodes.
     *
     * @param nodes     nodes to operate on.
     * @return          a new {@link FxStyle} that operates on the specified nodes.
     */
    public static FxStyle from(final Node... nodes) {
        return new FxStyle(nodes);
    }

    /**
     * A HashSet, so passing the same node twice changes its classes only once, and the order in
     * which nodes are visited is not defined.
     */
    private final Set<Node> nodes = new HashSet<Node>();

    public FxStyle(final Node... nodes) {
        for (final Node e: nodes) {
            this.nodes.add(e);
        }
    }

    /**
     * Clears all style classes (if any exists) and sets the given style classes.
     *
     * @param cssClasses    style classes to set.
     * @return              a FxStyle object.
     */
    public FxStyle set(final String... cssClasses) {
        for (final Node node: nodes) {
            // Clearing first makes set() replace the list; with no arguments every node ends up
            // with no style classes.
            node.getStyleClass().clear();
            node.getStyleClass().addAll(cssClasses);
        }

        return this;
    }

    /**
     * Adds the style classes specified as arguments.
     *
     * @param cssClasses    style classes to add.
     * @return              a FxStyle object.
     */
    public FxStyle add(final String... cssClasses) {
        for (final Node node: nodes) {
            for (String cssClass: cssClasses) {
                // Checked per class so repeated calls leave no duplicate entries, while classes
                // already on the node keep their position.
                if (!node.getStyleClass().contains(cssClass)) {
                    node.getStyleClass().add(cssClass);
                }
            }
        }

        return this;
    }

    /**
     * Removes the specified style classes.
     *
     * @param cssClasses    style classes to remove.
     * @return              a FxStyle object.
     */
    public FxStyle remove(final String... cssClasses) {
        for (final Node node: nodes) {
            // Removes every occurrence of each class, duplicates included; absent classes are
            // ignored.
            node.getStyleClass().removeAll(cssClasses);
        }

        return this;
    }

    /**
     * Removes all style classes except the given style classes.
     *
     * @param cssClasses    style classes to keep.
     * @return              a FxStyle object.
     */
    public FxStyle retain(final String... cssClasses) {
        for (final Node node: nodes) {
            // With no arguments this clears every style class from each node.
            node.getStyleClass().retainAll(cssClasses);
        }

        return this;
    }
}
