package com.samsung.dct.sta.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.dct.sta.reporting.model.SPenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpenObserverPenSlotTest {

    private static Intent slot(boolean inserted) {
        return new Intent("com.samsung.pen.INSERT").putExtra("penInsert", inserted);
    }

    @Test
    public void recordsPenRemovedAndInsertedAfterTheFirstState() {
        Context context = RuntimeEnvironment.getApplication();
        SpenObserver observer = new SpenObserver(context);
        observer.start();
        context.sendBroadcast(slot(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SpenObserver.getSpenInfo().length);

        context.sendBroadcast(slot(false));
        context.sendBroadcast(slot(true));
        shadowOf(Looper.getMainLooper()).idle();
        observer.stop();
        context.sendBroadcast(slot(false));
        shadowOf(Looper.getMainLooper()).idle();

        SPenInfo[] infos = SpenObserver.getSpenInfo();
        assertEquals(2, infos.length);
        assertEquals("detached", infos[0].getStatus());
        assertEquals("attached", infos[1].getStatus());
    }
}
