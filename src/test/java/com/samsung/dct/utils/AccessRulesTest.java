package com.samsung.dct.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.cyretra.retailmode.tool.RmPayload;
import com.samsung.dct.sta.utils.HashingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    static final String IMEI = "35693803564380912"; // 17 chars: only the first 15 count
    final List<RmPayload> payloads = RmPayload.readRmPayload();
    final RmPayload store = payloads.get(0);

    /** 16 hex chars from SHA-256(text): bytes a..a+3 and b..b+3. */
    static String code(String text, int a, int b) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i : new int[] {a, a + 1, a + 2, a + 3, b, b + 1, b + 2, b + 3}) sb.append(String.format("%02x", h[i]));
        return sb.toString();
    }

    @Test
    public void weeklyCodeMatchesThisOrLastWeekOfTheCustomerOnly() throws Exception {
        String imei15 = IMEI.substring(0, 15);
        String thisWeek = code(store.hashkey.trim() + imei15 + "202651", 5, 17);
        String lastWeek = code(store.hashkey.trim() + imei15 + "202650", 5, 17);
        String older = code(store.hashkey.trim() + imei15 + "202649", 5, 17);
        String dashed = thisWeek.substring(0, 8).toUpperCase() + "-" + thisWeek.substring(8);
        assertSame(store, AccessUtils.verifySpecificInput(payloads, dashed, "ExampleStore", IMEI, "202651", "202650"));
        assertSame(store, AccessUtils.verifySpecificInput(payloads, lastWeek, "ExampleStore", IMEI, "202651", "202650"));
        assertNull(AccessUtils.verifySpecificInput(payloads, older, "ExampleStore", IMEI, "202651", "202650"));
        assertNull(AccessUtils.verifySpecificInput(payloads, thisWeek, "OtherStore", IMEI, "202651", "202650"));
        assertNull(AccessUtils.verifySpecificInput(payloads, thisWeek, "ExampleStore", IMEI, "2026-5", "202650"));
        assertNull(AccessUtils.verifySpecificInput(payloads, thisWeek, "ExampleStore", null, "202651", "202650"));
        assertNull(AccessUtils.verifySpecificInput(payloads, thisWeek + "0", "ExampleStore", IMEI, "202651", "202650"));
    }

    @Test
    public void genericDeveloperAndTokenPasswords() {
        assertSame(store, AccessUtils.verifyGenericInput(payloads, " example-store-key\n", "ExampleStore"));
        assertNull(AccessUtils.verifyGenericInput(payloads, "example-store-kez", "ExampleStore"));
        assertNull(AccessUtils.verifyGenericInput(payloads, "example-store-key", "OtherStore"));
        assertNull(AccessUtils.verifyGenericInput(null, "example-store-key", "ExampleStore"));
        assertNull(AccessUtils.verifyGenericInput(payloads, "example-developer-key", "ExampleStore", false));
        // the override path hands out the channel's payload without looking at the input
        assertSame(store, AccessUtils.verifyGenericInput(payloads, "anything", "ExampleStore", true));
        assertNull(AccessUtils.verifyGenericInput(payloads, "anything", "OtherStore", true));

        assertSame(store, AccessUtils.verifyDevelInput(payloads, "example-developer-key"));
        assertNull(AccessUtils.verifyDevelInput(payloads, "example-store-key"));
        assertNull(AccessUtils.verifyDevelInput(payloads, "  "));

        String token = HashingUtils.generate256Hash(HashingUtils.generate256Hash("1234abcd"));
        assertEquals(RmPayload.class, AccessUtils.verifyUserTokenInput(token, "1234-abcd").getClass());
        assertNull(AccessUtils.verifyUserTokenInput(token, "1234abce"));
        assertNull(AccessUtils.verifyUserTokenInput(null, "1234abcd"));
    }

    @Test
    public void activationCodeIsDeviceSpecificOrTheCustomerKey() throws Exception {
        String device = code(store.hashkey.trim() + IMEI.substring(0, 15), 3, 23);
        // a payload without hashkey is passed over, not a crash
        List<RmPayload> withBare = Arrays.asList(new RmPayload(), store);
        assertSame(store, ActivationUtils.verifySpecificInput(withBare, device.toUpperCase(), IMEI));
        assertNull(ActivationUtils.verifySpecificInput(payloads, device, "356938035643800"));
        assertNull(ActivationUtils.verifySpecificInput(payloads, device.substring(1), IMEI));
        assertNull(ActivationUtils.verifySpecificInput(payloads, device, ""));
        assertSame(store, ActivationUtils.verifyGenericInput(withBare, "example-store-key"));
        assertNull(ActivationUtils.verifyGenericInput(payloads, "example-developer-key"));
        assertNull(ActivationUtils.verifyGenericInput(payloads, ""));
    }

    @Test
    public void emptyMasterFileReadsBackAsEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File master = new File(new File(context.getFilesDir(), "sta"), "master");
        master.getParentFile().mkdirs();
        master.createNewFile();
        // read on a worker so a read that never ends fails the test instead of hanging it
        assertEquals("", CompletableFuture.supplyAsync(() -> SecurityUtils.getHashedMasterPassword(context))
                .get(10, TimeUnit.SECONDS));
    }
}
