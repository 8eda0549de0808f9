package com.telvator.bfglib;

/**
 * Constants shared by the library's purchase code.
 */
public class bfgConsts
{
    /** Secret shared with the publisher's services; the device keys (store key, verification keys, vmode) derive from it. */
    public static final byte[] CONST_BYTE_KEY = {
        121, -100, -28, -74, -49, -2, 46, -65, -72, 18, -125, 35, 8, 93, 45, 103,
        -47, -105, 5, 19, -68, -52, -65, 107, -30, 47, 54, -52, 28, -36, -88, 29
    };
}
