/*
 * Two separate checks that share AndroidSystem. The first is that Glide, set up by the module
 * named in the manifest, decodes an app drawable as ARGB_8888. The second is that the screen's
 * RecyclerView drops its adapter once the destroyed screen's views are detached. Each test gets a
 * fresh AndroidSystem, which tearDown stops.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Glide module the manifest names, and the screen's list that lets go of its adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideAndListTest {

    private final AndroidSystem system = new AndroidSystem();

    @After
    public void tearDown() {
        system.stopAll();
    }

    /**
     * Glide.get (through with) applies the module named in the manifest. The app's icon is an
     * opaque PNG, which Glide 3 decodes as RGB_565 unless the format is PREFER_ARGB_8888.
     */
    @Test
    public void glideDecodesArgb8888() throws Exception {
        // The blocking get() runs on another thread, because the test thread has to keep the main
        // looper going meanwhile.
        CompletableFuture<Bitmap> bitmap = CompletableFuture.supplyAsync(() -> {
            try {
                return Glide.with(system.app).load(R.drawable.ic_share_black_24dp).asBitmap()
                        .into(24, 24).get();
            } catch (Exception e) {
                // Wrapped unchecked so the supplier can throw; bitmap.get() then raises it as an
                // ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // Glide hands the request to the main thread and answers there: keep the main looper going.
        for (int i = 0; i < 2000 && !bitmap.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Waits one more second; a failure in the async load surfaces here instead of a bitmap.
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.get(1, TimeUnit.SECONDS).getConfig());
    }

    /**
     * The screen's list is a DetachingRecyclerView: rows while the screen is up, no adapter once
     * the destroyed screen's views are detached.
     */
    @Test
    public void listShowsRowsAndDropsItsAdapterWhenDestroyed() {
        ActivityController<Audio155415> screen = system.startScreen();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertFalse(AndroidSystem.rows(screen.get()).isEmpty());
        assertNotNull(list.getAdapter());
        // Only the lifecycle calls run between the two checks, so destroying the screen alone must
        // clear the adapter.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
