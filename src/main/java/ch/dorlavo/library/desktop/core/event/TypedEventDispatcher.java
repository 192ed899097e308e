/*
 * Routes event payloads to listeners in one process-wide dispatcher, picking each listener by the
 * class it declares as its type argument. Listeners held in fireAlways see every fired event whose
 * content fits their type, while those in fireOnName see only events fired under their name. Each
 * fireEvent overload walks fireAlways first and then the name's list, skipping listeners whose
 * type cannot accept the content or given class. A listener then casts the content and wraps it in
 * an Event for handleEvent, and null content bypasses the type filter.
 */
package ch.dorlavo.library.desktop.core.event;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This is a simple Event-distribution System. From the EventHandler the Event
 * will be passed to all subscribed listener objects. Each listener is indexed
 * according to its generic parameter.
 * 
 * @ThreadSafety unsave; no locking happens
 */
public class TypedEventDispatcher {
  private static TypedEventDispatcher instance;

  private final List<EventListener<?>> fireAlways = new ArrayList<>();
  /**
   * Keyed by event name; a listener may sit under several names but at most once per name, which
   * addListener enforces.
   */
  private final Map<String, List<EventListener<?>>> fireOnName = new HashMap<>();

  private TypedEventDispatcher() {
  }

  /**
   * Creates the dispatcher on first call and returns that same object afterwards, so every caller
   * shares one registry.
   */
  public static TypedEventDispatcher getInstance() {
    if (instance == null) {
      instance = new TypedEventDispatcher();
    }
    return instance;
  }

  public void addListener(final EventListener<?> listener) {
    fireAlways.add(listener);
  }

  /**
   * Without names the listener joins fireAlways; otherwise it is added to each name's list,
   * creating the list on first use. Example: names "a","a" add it once to "a", because the second
   * pass finds it already there.
   */
  public void addListener(final EventListener<?> listener, final String... name) {
    if (name == null || name.length == 0) {
      addListener(listener);
    } else {
      List<EventListener<?>> l;
      for (final String n : name) {
        l = fireOnName.get(n);
        if (l == null) {
          l = new ArrayList<>();
        }
        if (l.contains(listener)) {
          continue;
        }
        l.add(listener);
        fireOnName.put(n, l);
      }
    }
  }

  public void removeListener(final EventListener<?> listener) {
    fireAlways.remove(listener);
  }

  /**
   * Removes the listener only from the named lists, ignoring unknown names and leaving emptied
   * lists in the map; with no names it removes from fireAlways only.
   */
  public void removeListener(final EventListener<?> listener, final String... name) {
    if (name == null || name.length == 0) {
      removeListener(listener);
    } else {
      List<EventListener<?>> l;
      for (final String n : name) {
        l = fireOnName.get(n);
        if (l != null) {
          l.remove(listener);
          fireOnName.put(n, l);
        }
      }
    }
  }

  public void removeAllListener() {
    fireAlways.clear();
    fireOnName.clear();
  }

  /**
   * Delivers only to fireAlways listeners with a null name, so name-bound listeners never see this
   * event.
   */
  public void fireEvent(Object content) {
    for (EventListener<?> l : fireAlways) {
      // Example: a listener declared as EventListener<Number> gets an Integer 5 but is skipped for
      // a String; null content skips this check and reaches all.
      if (content != null && !l.getType().isAssignableFrom(content.getClass())) {
        continue;
      }
      l.fireEvent(null, content);
    }
  }

  public void fireEvent(final String name, final Object content) {
    for (final EventListener<?> l : fireAlways) {
      if (content != null && !l.getType().isAssignableFrom(content.getClass())) {
        continue;
      }
      l.fireEvent(name, content);
    }
    // A listener registered both without a name and under this name runs twice, once from each
    // list.
    List<EventListener<?>> l = fireOnName.get(name);
    if (l == null) {
      return;
    }
    for (final EventListener<?> ehl : l) {
      if (content != null && !ehl.getType().isAssignableFrom(content.getClass())) {
        continue;
      }
      ehl.fireEvent(name, content);
    }
  }

  /**
   * A lone string argument resolves here rather than to fireEvent(Object), so fireEvent("x") is a
   * named event with null content and no type filter.
   */
  public void fireEvent(final String name) {
    for (final EventListener<?> l : fireAlways) {
      l.fireEvent(name, null);
    }
    List<EventListener<?>> l = fireOnName.get(name);
    if (l == null) {
      return;
    }
    for (final EventListener<?> ehl : l) {
      ehl.fireEvent(name, null);
    }
  }

  /**
   * Filters by the given class but always hands null content to listeners; fireEvent("x", null)
   * resolves here because Class is more specific than Object, and then filters nothing.
   */
  public void fireEvent(final String name, final Class<?> clazz) {
    for (final EventListener<?> l : fireAlways) {
      if (clazz != null && !l.getType().isAssignableFrom(clazz)) {
        continue;
      }
      l.fireEvent(name, null);
    }
    List<EventListener<?>> l = fireOnName.get(name);
    if (l == null) {
      return;
    }
    for (final EventListener<?> ehl : l) {
      if (clazz != null && !ehl.getType().isAssignableFrom(clazz)) {
        continue;
      }
      ehl.fireEvent(name, null);
    }
  }

  /**
   * Has no setters, and its protected constructor limits creation to this file's nested code,
   * subclasses and the package.
   */
  public static class Event<T> {
    protected String name;
    protected T content;

    protected Event(String name, T content) {
      this.name = name;
      this.content = content;
    }

    public String getName() {
      return name;
    }

    public T getContent() {
      return content;
    }
  }

  /**
   * Loose coupling subscriber pattern implemented by the Java version of the
   * Template/Strategy pattern.<br>
   * <br>
   * 
   * Create a specific class per anonymous class, handle only the correctly
   * casted event in {@code handleEvent()}.
   */
  public abstract static class EventListener<T> {

    public abstract void handleEvent(Event<T> event);

    // reads the type argument declared on the direct superclass of the listener
    protected Class<?> getType() {
      // Works only when a class directly extends EventListener with a plain class argument, as new
      // EventListener<Foo>() {} does; otherwise one of these casts fails at runtime.
      return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
          .getActualTypeArguments()[0];
    }

    private Event<T> createEvent(final String name, final Object content) {
      // The unchecked cast to T rests on Class.cast, which passes null through and otherwise
      // checks the runtime type.
      return new Event<>(name, (T) getType().cast(content));
    }

    /**
     * Re-checks the type so direct calls with mismatched content throw IllegalArgumentException;
     * calls from the dispatcher are already filtered and pass.
     */
    protected void fireEvent(final String name, final Object content) {
      if (content == null || getType().isAssignableFrom(content.getClass())) {
        handleEvent(createEvent(name, content));
      } else {
        throw new IllegalArgumentException();
      }
    }
  }
}
