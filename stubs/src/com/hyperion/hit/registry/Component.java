// Stand-in (stubs/) for the registry API: one component of the registry file, read through its id.
package com.hyperion.hit.registry;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Component {
    private final Registry registry;
    private final String id;

    Component(Registry registry, String id) {
        this.registry = registry;
        this.id = id;
    }

    public String getName() {
        return registry.value(id, "name", id);
    }

    public String getComponentType() {
        return registry.value(id, "type", null);
    }

    public String getPropertyValue(String key) {
        return registry.value(id, "property." + key, null);
    }

    /** Kept as the file writes it: nothing is decrypted. */
    public String getEncryptedPropertyValue(String key) {
        return registry.value(id, "encrypted." + key, null);
    }

    public InetSocketAddress getHost() {
        return InetSocketAddress.createUnresolved(registry.value(id, "host", "localhost"), getPort());
    }

    public int getPort() {
        return Integer.parseInt(registry.value(id, "port", "0"));
    }

    public List<Component> getChildren(String type) {
        List<Component> children = new ArrayList<>();
        for (String childId : registry.value(id, "children", "").split("\\s*,\\s*")) {
            Component child = registry.component(childId);
            if (type.equals(child.getComponentType())) {
                children.add(child);
            }
        }
        return children;
    }
}
