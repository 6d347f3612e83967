// Stand-in (stubs/) for the registry API. It reads the properties file that the system property
// registry.file names: each component is <id>.type, with optional <id>.name (the id by default),
// <id>.host, <id>.port, <id>.children (ids joined by commas), <id>.property.<key> and
// <id>.encrypted.<key>.
package com.hyperion.hit.registry;

import com.hyperion.hit.registry.exceptions.RegistryException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Predicate;

public class Registry {
    private final Properties entries = new Properties();

    private Registry() {
    }

    public static Registry getInstance() throws RegistryException {
        String file = System.getProperty("registry.file");
        Registry registry = new Registry();
        try (InputStream in = new FileInputStream(file)) {
            registry.entries.load(in);
        } catch (Exception e) {
            throw new RegistryException("Cannot read the registry file " + file + ": " + e.getMessage());
        }
        return registry;
    }

    /** The path names component types, each a child of the one before, as "system/foundation/security". */
    public Component lookup(String path) throws RegistryException {
        String[] types = path.split("/");
        List<Component> found = components(c -> types[0].equals(c.getComponentType()));
        for (int i = 1; i < types.length && !found.isEmpty(); i++) {
            found = found.get(0).getChildren(types[i]);
        }
        if (found.isEmpty()) {
            throw new RegistryException("No component at " + path);
        }
        return found.get(0);
    }

    /** In the order of their ids. */
    public List<Component> lookupComponentsByName(String name) {
        return components(c -> c.getName().equals(name));
    }

    private List<Component> components(Predicate<Component> filter) {
        List<Component> list = new ArrayList<>();
        for (String key : new TreeSet<>(entries.stringPropertyNames())) {
            if (key.endsWith(".type")) {
                Component c = component(key.substring(0, key.length() - ".type".length()));
                if (filter.test(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    Component component(String id) {
        return ComponentType.CLUSTER.equals(value(id, "type", null)) ? new Cluster(this, id) : new Component(this, id);
    }

    String value(String id, String key, String defaultValue) {
        return entries.getProperty(id + "." + key, defaultValue);
    }
}
