package com.flurry.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Flurry's catalog header view, which is not rebuilt.
 */
final class s extends View
{
    s(CatalogActivity catalogactivity, Context context)
    {
        super(context);
    }
}
