package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flurry's event log, which is not rebuilt: it keeps the events it gets.
 */
final class y
{
    final List events = new ArrayList();

    void a(f event)
    {
        events.add(event);
    }
}
