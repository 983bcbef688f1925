/* Stand-in for the Flutter engine's plugin registry: plugins kept by class. */
package io.flutter.embedding.engine.plugins;

import java.util.HashMap;
import java.util.Map;

public class PluginRegistry {

    private final Map<Class<?>, Object> plugins = new HashMap<>();

    public void add(Object plugin) {
        plugins.put(plugin.getClass(), plugin);
    }

    /** The registered plugin of that class, or null. */
    public Object get(Class<?> pluginClass) {
        return plugins.get(pluginClass);
    }
}
