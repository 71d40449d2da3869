package com.flurry.android;

/**
 * Stand-in for Flurry's catalog event, which is not rebuilt: a type and the catalog's start time.
 */
final class f
{
    final byte type;
    final long time;

    f(byte type, long time)
    {
        this.type = type;
        this.time = time;
    }
}
