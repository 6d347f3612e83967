// Stand-in (stubs/) for the security API: authentication calls.
package com.hyperion.css;

import com.hyperion.css.common.CSSUserIF;

import java.util.Map;

public interface CSSAPIIF {
    CSSUserIF authenticateProxyUser(Map context, String proxyUser, String trustedKey) throws CSSException;
}
