/*
 * Tests the two list helpers on a real layout. ColumnGridLayoutManager's column count follows the
 * list's measured width, and DetachingRecyclerView drops its adapter when it is removed. The lists
 * sit in a FrameLayout set as the activity's content, so attaching and detaching follow addView
 * and removeView. The mdpi qualifier gives density 1, so the pixel widths passed in equal dp.
 */
package com.lanvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ListHelpersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    private RecyclerView attach(RecyclerView list, int width) {
        activity.setContentView(root);
        // Height is fixed at 400; only the width matters to the tests.
        root.addView(list, new FrameLayout.LayoutParams(width, 400));
        return list;
    }

    @Test
    public void columnCountFollowsTheMeasuredWidth() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        attach(list, 2160);
        // not measured yet at attach: the default stands until the layout pass
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // After the layout pass a width of 2160 is expected to give 4 columns.
        assertEquals(4, manager.getSpanCount());

        root.removeView(list);
        // Detached and unmeasured, computeSpanCount is expected to return the default it is given.
        assertEquals(3, manager.computeSpanCount(3));
        // attached again, it starts from the given default, not from the last count
        root.addView(list, new FrameLayout.LayoutParams(2160, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void detachingListDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An adapter with no items is enough, since only its presence is checked.
        list.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        attach(list, 100);
        assertNotNull(list.getAdapter());

        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
