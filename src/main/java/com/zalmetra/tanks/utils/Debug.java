/*
 * Logging entry points with empty bodies, so calls to them produce no output.
 */
package com.zalmetra.tanks.utils;

public class Debug
{
    public final static void Println(String msg)
    {
    }

    public final static void Verboseln(String msg)
    {
    }
}
