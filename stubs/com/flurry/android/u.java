package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flurry's offer source, which is not rebuilt: one item view for each hook.
 */
final class u
{
    List a(Context context, List hooks, Long adUnitId, int count, boolean show)
    {
        List items = new ArrayList();
        for(int i = 0; i < hooks.size(); i++)
            items.add(new z(context));
        return items;
    }
}
