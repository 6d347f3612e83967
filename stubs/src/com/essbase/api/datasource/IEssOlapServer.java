// Stand-in (stubs/) for the OLAP server Java API: a signed-on server; EmbeddedOlapServer implements it.
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.domain.IEssServer;

public interface IEssOlapServer extends IEssServer {
    boolean isConnected();

    IEssMaxlSession openMaxlSession(String sessionName) throws EssException;

    IEssIterator getApplications() throws EssException;

    IEssOlapApplication getApplication(String name) throws EssException;
}
