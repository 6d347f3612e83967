// Stand-in (stubs/) for the OLAP server Java API: the handle of a signed-on server.
package com.essbase.api.domain;

public interface IEssServer {
}
