package live.crowdcontrol.cc4j.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import live.crowdcontrol.cc4j.CCEventType;

/** Stand-in of the cc4j client: hands each event a connection fires to its registered consumers. */
public class EventManager {
    private final Map<CCEventType<?>, List<Consumer<Object>>> consumers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEventConsumer(CCEventType<T> type, Consumer<T> consumer) {
        consumers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) consumer);
    }

    public void registerEventRunnable(CCEventType<?> type, Runnable runnable) {
        consumers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(payload -> runnable.run());
    }

    public <T> void dispatch(CCEventType<T> type, T payload) {
        for (Consumer<Object> consumer : consumers.getOrDefault(type, List.of())) {
            consumer.accept(payload);
        }
    }
}
