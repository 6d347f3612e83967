// Stand-in (stubs/) for the security API: a refused or failed security call.
package com.hyperion.css;

public class CSSException extends Exception {
    public CSSException(String message) {
        super(message);
    }
}
