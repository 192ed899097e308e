/*
 * Replaces a TextArea's built-in scroll bars with two overlay bars styled as pretty-scroll-bar.
 * When the text area's skin is set, it finds the inner scroll pane and adds the overlays as
 * unmanaged children. When that pane's skin is set, the built-in bars are shrunk to zero size and
 * tied to the overlays by property bindings. layoutChildren then places the overlays along the
 * scroll pane's right and bottom inner edges on each layout pass.
 */
package ch.dorlavo.library.desktop.core.ui.utils;

import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrettyTextArea extends TextArea {
  private static final Logger LOGGER = LogManager
      .getLogger(PrettyTextArea.class.getName());

  /**
   * Unmanaged, so the TextArea's own layout ignores them and only layoutChildren sizes and places
   * them.
   */
  private final ScrollBar vBar = new ScrollBar();
  private final ScrollBar hBar = new ScrollBar();

  public PrettyTextArea() {
    init();
  }

  /**
   * Stays null until the skin exposes its .scroll-pane, and while null layoutChildren leaves the
   * overlays alone.
   */
  private ScrollPane scrollPane = null;

  private void init() {
    setStyle("-fx-padding: 3 -1 3 3");
    // The lookup waits for the skin because the scroll pane comes from it and cannot be found
    // earlier.
    skinProperty().addListener((InvalidationListener) skin -> {
      final Node scroll = lookup(".scroll-pane");
      if (scroll != null) {
        scrollPane = (ScrollPane) scroll;
        scrollPane.skinProperty().addListener((InvalidationListener) it -> {
          bindScrollBars(scrollPane);
        });
        scrollPane.getStyleClass().add("pretty-scroll-pane");
        vBar.setManaged(false);
        vBar.setOrientation(Orientation.VERTICAL);
        vBar.getStyleClass().add("pretty-scroll-bar");
        // Hidden while the bar shows no visible range; bindScrollBars later replaces this binding
        // with one to the built-in bar's visibility.
        vBar.visibleProperty().bind(vBar.visibleAmountProperty().isNotEqualTo(0));
        hBar.setManaged(false);
        hBar.setOrientation(Orientation.HORIZONTAL);
        hBar.getStyleClass().add("pretty-scroll-bar");
        hBar.visibleProperty().bind(hBar.visibleAmountProperty().isNotEqualTo(0));
        getChildren().addAll(vBar, hBar);
      }
    });
  }

  private void bindScrollBars(final ScrollPane scroll) {
    final Set<Node> nodes = scroll.lookupAll(".scroll-bar");
    for (final Node node : nodes) {
      // Skipping nodes already marked pretty-scroll-bar keeps the overlays from being hidden or
      // bound to themselves.
      if (!(node instanceof ScrollBar) || node.getStyleClass().contains("pretty-scroll-bar")) {
        continue;
      }
      final ScrollBar bar = (ScrollBar) node;
      // The built-in bar stays in the scene but takes no space, and its properties still carry the
      // scroll state the overlay mirrors.
      bar.setStyle("-fx-pref-height: 0; -fx-pref-width: 0; -fx-padding: 0");
      bar.getStyleClass().add("ugly");

      if (bar.getOrientation().equals(Orientation.VERTICAL)) {
        bindScrollBars(vBar, bar);
      } else if (bar.getOrientation().equals(Orientation.HORIZONTAL)) {
        bindScrollBars(hBar, bar);
      }
    }
  }

  private void bindScrollBars(final ScrollBar scrollBarA, final ScrollBar scrollBarB) {
    scrollBarA.visibleProperty().bind(scrollBarB.visibleProperty());
    // Each bidirectional binding first copies the built-in bar's value into the overlay and then
    // keeps both in step, so dragging the overlay scrolls the text and scrolling the text moves
    // the overlay.
    scrollBarA.valueProperty().bindBidirectional(scrollBarB.valueProperty());
    scrollBarA.minProperty().bindBidirectional(scrollBarB.minProperty());
    scrollBarA.maxProperty().bindBidirectional(scrollBarB.maxProperty());
    scrollBarA.visibleAmountProperty().bindBidirectional(scrollBarB.visibleAmountProperty());
    scrollBarA.unitIncrementProperty().bindBidirectional(scrollBarB.unitIncrementProperty());
    scrollBarA.blockIncrementProperty().bindBidirectional(scrollBarB.blockIncrementProperty());
  }

  @Override
  protected void layoutChildren() {
    super.layoutChildren();

    if (scrollPane != null) {
      final Insets insets = scrollPane.getInsets();
      final double w = scrollPane.getWidth();
      final double h = scrollPane.getHeight();

      // Example: a 200x100 pane at (3, 3) with insets of 1 and a bar 10 wide puts vBar at x=192,
      // y=4, 10 wide and 98 high.
      final double prefWidth = vBar.prefWidth(-1);
      vBar.resizeRelocate(scrollPane.getLayoutX() + w - prefWidth - insets.getRight(),
          scrollPane.getLayoutY() + insets.getTop(), prefWidth,
          h - insets.getTop() - insets.getBottom());

      // With the same 200x100 pane and a bar 10 high, hBar goes to x=4, y=92, 198 wide and 10
      // high, spanning the full inner width and overlapping the bottom of vBar.
      final double prefHeight = hBar.prefHeight(-1);
      hBar.resizeRelocate(scrollPane.getLayoutX() + insets.getLeft(),
          scrollPane.getLayoutY() + h - prefHeight - insets.getBottom(),
          w - insets.getLeft() - insets.getRight(), prefHeight);
    }
  }
}
