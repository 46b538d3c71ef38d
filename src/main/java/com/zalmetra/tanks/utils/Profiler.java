/*
 * Profiling hooks indexed by the ENTRY_ ids, with static storage for per-entry data, a start time
 * and a window. Create, Start, Finish, Update and the other entry points have empty bodies, so
 * calls to them do nothing.
 */
package com.zalmetra.tanks.utils;

import com.zalmetra.tanks.ui.NumberWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.Window;

public final class Profiler
{
    private static boolean bEnabled;

    /**
     * Ids run from 0 to 14 in steps of one, so each can index an array sized ENTRY_TOTAL.
     */
    public final static int ENTRY_UPDATE = 0;
    public final static int ENTRY_UPDATE_PLAYER = 1;
    public final static int ENTRY_UPDATE_VEHICLES = 2;
    public final static int ENTRY_UPDATE_PLANES = 3;
    public final static int ENTRY_UPDATE_TOWERS = 4;
    public final static int ENTRY_UPDATE_EXPLODINGS = 5;
    public final static int ENTRY_UPDATE_PARTICLES = 6;
    public final static int ENTRY_UPDATE_BULLETS = 7;
    public final static int ENTRY_UPDATE_CAMERA = 8;
    public final static int ENTRY_UPDATE0 = 9;
    public final static int ENTRY_RAYCAST = 10;
    public final static int ENTRY_GATHER_ENTITIES = 11;
    public final static int ENTRY_RESOLVE_COLLISIONS = 12;
    public final static int ENTRY_RENDER_BEGIN = 13;
    public final static int ENTRY_RENDER = 14;
    /**
     * The number of entries, one past the highest entry id.
     */
    public final static int ENTRY_TOTAL = 15;

    /**
     * Holds one Entry per id, indexed by the ENTRY_ constants.
     */
    private static Entry[] Entries;
    private static long Start;
    private static Window Windows;

    public final static void Create()
    {
    }

    public final static void Destroy()
    {
    }

    public static final void Enable(boolean bEnable)
    {
    }

    public static final void Start(int index)
    {
    }

    public static final void Finish(int index)
    {
    }

    public static final void Update()
    {
    }

    /**
     * Per-entry record pairing a text label and a number display with a start time and an
     * accumulated total.
     */
    static final class Entry
    {
        public TextWindow label;
        public NumberWindow value;
        public long start;
        public int total;

        Entry()
        {
            label = new TextWindow();
            value = new NumberWindow("Profile.value", 2, 4);
        }
    }
}
