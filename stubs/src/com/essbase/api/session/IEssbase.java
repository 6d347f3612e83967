// Stand-in (stubs/) for the OLAP server Java API: the sign-on entry point. The server runs in process
// (EmbeddedOlapServer), over the folders under $ARBORPATH.
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.EmbeddedOlapServer;
import com.essbase.api.datasource.IEssOlapServer;

public interface IEssbase {
    IEssOlapServer signOn(String user, String password, boolean isToken, String userAs, String provider,
            String server) throws EssException;

    class Home {
        public static IEssbase create(String version) {
            return EmbeddedOlapServer::signOn;
        }
    }
}
