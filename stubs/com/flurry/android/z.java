package com.flurry.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Flurry's catalog item view, which is not rebuilt: a() is its event log.
 */
final class z extends View
{
    private y log = new y();

    z(Context context)
    {
        super(context);
    }

    y a()
    {
        return log;
    }
}
