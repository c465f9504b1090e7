package com.cyretra.retailmode.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.dct.utils.ActivationUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the tool as its README says (rmtool.jar with the native library) in a scratch folder. */
@RunWith(RobolectricTestRunner.class)
public class ReadSourceToolTest {

    private static final File EXAMPLE = new File("src/main/tool-example");
    private static final String KEYS = new File(EXAMPLE, "keys.xml").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(File dir, String... args) throws Exception {
        File build = new File(ClassLoader.getSystemResource("payload.txt").toURI()).getParentFile().getParentFile();
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File(build, "native"), "-jar", new File(build, "rmtool.jar").getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void keysWritesTheShippedPayloadThatActivationChecks() throws Exception {
        File dir = tmp.getRoot();
        run(dir, "-keys", KEYS);
        byte[] shipped = RmPayload.class.getClassLoader().getResourceAsStream("payload.txt").readAllBytes();
        assertArrayEquals(shipped, Files.readAllBytes(new File(dir, "payload.txt").toPath()));
        assertTrue(new File(dir, "RmPayload.jar").isFile());

        List<RmPayload> payloads = RmPayload.readRmPayload();
        assertEquals("ExampleStore", ActivationUtils.verifyGenericInput(payloads, "example-store-key").customer);
        assertNull(ActivationUtils.verifyGenericInput(payloads, "example-store-kez"));
        assertTrue(DigestSha1.verifyDigest("example-developer-key", payloads.get(0).devKeyHash));
        assertFalse(DigestSha1.verifyDigest("example-master-key", payloads.get(0).devKeyHash));
    }

    @Test
    public void encryptsWithTheJavaSchemeAndRoundTrips() throws Exception {
        File dir = tmp.getRoot();
        byte[] content = Files.readAllBytes(new File(EXAMPLE, "content.txt").toPath());
        Files.write(new File(dir, "content.txt").toPath(), content);

        run(dir, "-e", "content.txt", KEYS, "enc.bin");
        Cipher cipher = Cipher.getInstance(RmConstants.RMALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, RmUtil.generateKey("example-master-key"),
                new IvParameterSpec(RmConstants.RMIVSTR.getBytes()));
        assertArrayEquals(content, cipher.doFinal(Files.readAllBytes(new File(dir, "enc.bin").toPath())));

        run(dir, "-ed", "content.txt", KEYS, "out.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "out.bin").toPath()));
    }

    @Test
    public void customerWithoutKeyFails() throws Exception {
        File dir = tmp.getRoot();
        File keys = new File(dir, "bad.xml");
        Files.writeString(keys.toPath(), "<keys><masterkey>m</masterkey><developerkey>d</developerkey>"
                + "<customer><name>A</name><description>a</description><key>k</key></customer>"
                + "<customer><name>B</name><description>b</description></customer></keys>");
        assertTrue(run(dir, "-keys", keys.getPath()).contains("Payload.txt generation failed"));
        assertFalse(new File(dir, "payload.txt").exists());
    }
}
