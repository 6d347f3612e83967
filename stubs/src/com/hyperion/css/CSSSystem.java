// Stand-in (stubs/) for the security service, a sign-in service: it is not rebuilt. It takes the
// trusted key from the registry stand-in and hands a random token to a proxy user given that key.
package com.hyperion.css;

import com.hyperion.hit.registry.ComponentType;
import com.hyperion.hit.registry.Registry;
import com.hyperion.hit.registry.exceptions.RegistryException;

import java.util.Map;
import java.util.UUID;

public class CSSSystem {
    public static final String NO_CACHE = "NO_CACHE";

    private final String trustedKey;

    private CSSSystem(String trustedKey) {
        this.trustedKey = trustedKey;
    }

    public static CSSSystem getInstance(Map context, String configFile) throws CSSException {
        String path = ComponentType.SYSTEM9 + "/" + ComponentType.FOUNDATION_SERVICES_PRODUCT + "/"
                + ComponentType.SHARED_SERVICES_PRODUCT;
        try {
            return new CSSSystem(Registry.getInstance().lookup(path).getEncryptedPropertyValue("CSSTrustedServiceKey1"));
        } catch (RegistryException e) {
            throw new CSSException("Cannot read the trusted key: " + e.getMessage());
        }
    }

    public CSSAPIIF getCSSAPI() {
        return (context, proxyUser, key) -> {
            if (key == null || !key.equals(trustedKey)) {
                throw new CSSException("Proxy user " + proxyUser + " refused: wrong trusted key");
            }
            String token = UUID.randomUUID().toString();
            return () -> token;
        };
    }
}
