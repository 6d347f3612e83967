// Stand-in (stubs/) for the registry API: a component of type cluster.
package com.hyperion.hit.registry;

public class Cluster extends Component {
    Cluster(Registry registry, String id) {
        super(registry, id);
    }
}
