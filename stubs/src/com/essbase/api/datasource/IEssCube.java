// Stand-in (stubs/) for the OLAP server Java API: a cube (database), a folder inside its application.
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;

public interface IEssCube {
    enum EEssDataLevel { LEVEL0 }

    String getName();

    void locateInvalidBlockHeaders() throws EssException;

    void getInvalidBlockHeaders(String file) throws EssException;

    void validateCube(String file) throws EssException;

    void exportData(String file, EEssDataLevel level, boolean allData) throws EssException;

    void archiveDatabase(String file, String password, boolean overwrite) throws EssException;

    void clearActive();
}
