/*
 * Thin wrappers over JUnit's Assert that throw its failure error when a condition or null check
 * fails; RIP fails unconditionally.
 */
package com.zalmetra.tanks.utils;

public final class Assert
{
    public final static void AssertTrue(boolean bTruth, String msg)
    {
        junit.framework.Assert.assertTrue(msg, bTruth);
    }

    public final static void AssertTrue(boolean bTruth, String msg, String item)
    {
        // The message with the item in angle brackets is only built on failure.
        if (!bTruth)
        {
            junit.framework.Assert.assertTrue(msg + " <" + item + ">", bTruth);
        }
    }

    public final static void AssertNotNull(Object obj, String msg)
    {
        junit.framework.Assert.assertTrue(msg, obj != null);
    }

    public final static void AssertNotNull(Object obj, String msg, String item)
    {
        if (obj == null)
        {
            junit.framework.Assert.assertTrue(msg + " <" + item + ">", obj != null);
        }
    }

    public final static void RIP(String msg)
    {
        junit.framework.Assert.fail(msg);
    }
}
