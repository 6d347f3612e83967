// Stand-in (stubs/) for the OLAP server Java API: a session that runs MaxL statements.
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;

public interface IEssMaxlSession {
    void execute(String statement) throws EssException;

    void close();
}
