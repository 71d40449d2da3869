/*
 * Vertical layout of a header view followed by catalog item views whose visibility can be toggled.
 * The constructor builds the header with the activity as its click listener, then fetches items
 * for three canvas hook names through the activity's e.a call. toggleItems and setItems both
 * rebuild every child through layoutItems, which keeps the last non-null list in items.
 */
package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class CatalogLayout extends LinearLayout
{

    public CatalogLayout(CatalogActivity catalogactivity, Context context)
    {
        super(context);
        items = new ArrayList();
        showItems = true;
        catalogActivity = catalogactivity;
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        header = new s(catalogactivity, context);
        // The header gets a fixed id and shares the activity's click listener with the items.
        header.setId(10002);
        header.setOnClickListener(catalogactivity);
        layoutItems(createItems(context), showItems);
    }

    final List createItems(Context context)
    {
        List hooks = new ArrayList();
        // Produces the three names "Flurry_Canvas_Hook_1" through "Flurry_Canvas_Hook_3".
        for(int i = 1; i <= 3; i++)
            hooks.add("Flurry_Canvas_Hook_" + i);

        w w1;
        List list;
        // The id passed on is null when either f or its c field is null; otherwise it is w1.a
        // boxed as a Long.
        if(catalogActivity.f == null)
            w1 = null;
        else
            w1 = catalogActivity.f.c;
        Long id;
        if(w1 == null)
            id = null;
        else
            id = Long.valueOf(w1.a);
        list = catalogActivity.e.a(context, hooks, id, 1, true);
        // Each returned item shares the activity as click listener, so the activity tells them
        // apart by the clicked view.
        for(z item : (List<z>) list)
            item.setOnClickListener(catalogActivity);

        return list;
    }

    final void toggleItems()
    {
        showItems = !showItems;
        // Passing null reuses the stored items, so only their visibility changes.
        layoutItems(null, showItems);
    }

    final void setItems(List list)
    {
        layoutItems(list, showItems);
    }

    /**
     * Rebuilds from scratch: all children are removed and the header is always added first. A null
     * list keeps the previous items. Each item shown gets a new f built from 3, so this runs again
     * on every relayout while items are visible.
     */
    private void layoutItems(List list, boolean show)
    {
        removeAllViews();
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins(0, 0, 0, 0);
        addView(header, layoutparams);
        if(list != null)
        {
            items.clear();
            items.addAll(list);
        }
        if(show)
        {
            for(z item : (List<z>) items)
            {
                addView(item, layoutparams);
                item.a().a(new f((byte)3, CatalogActivity.access$2100(catalogActivity)));
            }

        }
        refreshDrawableState();
    }

    final List getItems()
    {
        // Returns the internal list itself, which later setItems calls clear and refill.
        return items;
    }

    private View header;
    private List items;
    private boolean showItems;
    private CatalogActivity catalogActivity;
}
