// Stand-in (stubs/) for the OLAP server Java API: the checked error of every server call.
package com.essbase.api.base;

public class EssException extends Exception {
    public EssException(String message) {
        super(message);
    }
}
