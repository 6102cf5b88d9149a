// Stand-in for the Aussom interpreter's com.aussom.types.cType: the kinds of value it knows.
package com.aussom.types;

public enum cType {
    cNull, cBool, cInt, cDouble, cString, cList, cMap, cObject, cCallback, cException
}
