/*
 * Checks SealModel's parsing of the six-field seal text and its refusal of broken data, key login,
 * the key picture, signing, verifying and key info, and that with the no-key property set each key
 * call throws the plug-in message. That property is cleared after each test.
 */
package org.fenvavia.seal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class SealModelTest {

    @After
    public void plugKeyIn() {
        System.clearProperty("bcaeseal.nokey");
    }

    @Test
    public void parseReadsEveryField() {
        // MIME Base64 with a line break, as the key may write it
        String picture = Base64.getMimeEncoder(4, "\r\n".getBytes()).encodeToString(new byte[] { 1, 2, 3, 4, 5 });
        // Fields are signature, public key, certificate, time in seconds, holder and typed
        // picture; the leading space, trailing newline and the picture split over two lines must
        // all be accepted.
        SealModel model = SealModel.parse(" sig````KEY````CERT````1000````holder````seal[`~]png[`~]" + picture + "\n");
        assertEquals("KEY", model.getPublicKey());
        assertEquals("CERT", model.getCertData());
        // The time field 1000 is seconds, so 1000000 ms.
        assertEquals(1000000L, model.getSignedDate().getTime());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, model.getImgData());
        assertTrue(model.getSealData().startsWith("sig````"));
    }

    @Test
    public void parseRefusesBrokenData() {
        // Null, blank, a missing holder field, a non-numeric time, a picture without the seal
        // prefix, and picture text of a length Base64 cannot have.
        String[] broken = { null, "  ", "sig````KEY````CERT````1000````seal[`~]png[`~]AQID",
            "sig````KEY````CERT````soon````holder````seal[`~]png[`~]AQID", "sig````KEY````CERT````1000````holder````png[`~]AQID",
            "sig````KEY````CERT````1000````holder````seal[`~]png[`~]AQIDB" };
        for (String data : broken) {
            try {
                SealModel.parse(data);
                fail("accepted " + data);
            } catch (IllegalArgumentException e) {
                assertEquals("无效的签名数据！", e.getMessage());
            }
        }
    }

    @Test
    public void loginNeedsTheKeysContainerAndPin() {
        // These stay set for later tests, since only the no-key property is cleared.
        System.setProperty("bcaeseal.container", "c1");
        System.setProperty("bcaeseal.pin", "1234");
        assertTrue(JBJCASeal.loginKey("c1", "1234"));
        assertFalse(SealModel.login("c1", "4321"));
    }

    @Test
    public void keyPictureWithoutLogin() throws Exception {
        assertTrue(JBJCASeal.getSealImageNologin().getWidth() > 0);
        // main is expected to write the key picture to a.jpg on drive d:, which the test deletes.
        File jpg = new File("d:\\a.jpg");
        try {
            JBJCASeal.main(new String[0]);
            assertNotNull(ImageIO.read(jpg));
        } finally {
            jpg.delete();
        }
    }

    @Test
    public void keyAndSealInfo() {
        assertTrue(SealModel.isKeyReady());
        SealModel model = SealModel.sign("123456");
        // The same type number must give the same holder from the key, the seal's user info and
        // its certificate info.
        String holder = SealModel.getUsbkeyInfo(17);
        assertFalse(holder.isEmpty());
        assertEquals(holder, model.getESealUserInfo());
        assertEquals(holder, model.getESealCertInfo(17));
        assertTrue(model.checkRemoveRight());
        assertTrue(model.verify("123456"));
        // One appended character makes verification fail.
        assertFalse(model.verify("123456f"));
        SealModel.main(new String[0]);
    }

    @Test
    public void noKeyIsRefused() {
        System.setProperty("bcaeseal.nokey", "true");
        assertFalse(SealModel.isKeyReady());
        // Each call must throw with the plug-in message instead of returning.
        for (Runnable call : new Runnable[] { () -> SealModel.sign("x"), () -> SealModel.getUsbkeyInfo(17),
            () -> JBJCASeal.getSealImageNologin() }) {
            try {
                call.run();
                fail();
            } catch (RuntimeException e) {
                assertEquals("请插入USBKey！", e.getMessage());
            }
        }
    }
}
