// Stand-in (stubs/) for the registry API: the component types, as written in the registry file.
package com.hyperion.hit.registry;

public final class ComponentType {
    public static final String SYSTEM9 = "system";
    public static final String FOUNDATION_SERVICES_PRODUCT = "foundation";
    public static final String SHARED_SERVICES_PRODUCT = "security";
    public static final String CLUSTER = "cluster";
    public static final String ESSBASE_SERVER = "olap-server";

    private ComponentType() {
    }
}
