// Stand-in (stubs/) for the OLAP server Java API: an application, a folder under $ARBORPATH/app.
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;

public interface IEssOlapApplication {
    enum EEssDataStorageType { MULTIDIMENSIONAL, AGGREGATE }

    enum EEssLoadStatus { LOADED, NOT_LOADED }

    String getName();

    EEssDataStorageType getDataStorageType();

    void start();

    EEssLoadStatus getAppLoadStatus();

    IEssIterator getCubes() throws EssException;

    IEssCube getCube(String name) throws EssException;
}
