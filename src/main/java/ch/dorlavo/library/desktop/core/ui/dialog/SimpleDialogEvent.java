/*
 * Defines a JavaFX event class for dialog lifecycle notifications and its three event types.
 */
package ch.dorlavo.library.desktop.core.ui.dialog;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

public class SimpleDialogEvent extends Event {
  private static final long serialVersionUID = 1L;

  public SimpleDialogEvent(EventType<? extends Event> eventType) {
    super(eventType);
  }

  public SimpleDialogEvent(Object source, EventTarget target, EventType<? extends Event> eventType) {
    super(source, target, eventType);
  }

  /**
   * Each type is a direct child of Event.ANY, so handlers for Event.ANY also get these; the raw
   * constructor lets them fill SimpleDialogEvent-typed fields with only an unchecked warning.
   */
  public static final EventType<SimpleDialogEvent> CLOSED = new EventType(Event.ANY, "DIALOG_CLOSED");
  public static final EventType<SimpleDialogEvent> OPENED = new EventType(Event.ANY, "DIALOG_OPENED");
  public static final EventType<SimpleDialogEvent> BEFORE_SHOW = new EventType(Event.ANY,
      "DIALOG_BEFORE_SHOW");

}
