package app.system;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the one EventBus that camera, audio and party-line code post to and the preview screen
 * subscribes to.
 */
public class EventBusHolder {
    private static final EventBusHolder instance = new EventBusHolder();

    private final EventBus bus = EventBus.getDefault();

    private EventBusHolder() {
    }

    public static EventBusHolder getInstance() {
        return instance;
    }

    public EventBus getBus() {
        return bus;
    }
}
