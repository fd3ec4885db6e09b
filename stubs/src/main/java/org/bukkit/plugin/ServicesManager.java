// Stand-in of the Bukkit API's ServicesManager: nothing registers services in the stand-in.
package org.bukkit.plugin;

import java.util.Set;

public class ServicesManager {
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Always null here; in Bukkit a registered service gives its highest-priority provider.
        return null;
    }

    public Set<Class<?>> getKnownServices() {
        return Set.of();
    }
}
