// Stand-in (stubs/) for the OLAP server Java API: a list of server objects.
package com.essbase.api.base;

public interface IEssIterator {
    int getCount();

    Object getAt(int index);
}
