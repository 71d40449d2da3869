package com.flurry.android;

import android.view.View;

/**
 * Stand-in for Flurry's catalog screen, which is not rebuilt: only what CatalogLayout calls.
 */
public class CatalogActivity implements View.OnClickListener
{
    v f;
    u e = new u();
    private long startTime = System.currentTimeMillis();

    static long access$2100(CatalogActivity catalogactivity)
    {
        return catalogactivity.startTime;
    }

    public void onClick(View view)
    {
    }
}
