// Stand-in (stubs/) for the registry API: a registry that cannot be read or has no such component.
package com.hyperion.hit.registry.exceptions;

public class RegistryException extends Exception {
    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(Throwable cause) {
        super(cause);
    }
}
