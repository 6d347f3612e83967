// Stand-in (stubs/) for the security API: an authenticated user.
package com.hyperion.css.common;

public interface CSSUserIF {
    String getToken();
}
