package com.telvator.bfglib.bfgutils;

/**
 * The connection as it is handed to a bfgURLConnectionListener; a listener that runs several
 * connections tells them apart by this reference.
 */
public interface bfgURLConnectionInterface
{
}
