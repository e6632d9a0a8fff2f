// Stand-in (stubs/) for the tracelog importance levels.
package com.sap.tracelog;

public enum Imp { XS }
