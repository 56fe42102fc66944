/*
 * Stand-in for the USB key's JNI library, a device that these machines lack. It is written from
 * SealModel's calls alone and stands for one key: a holder, a container and PIN taken from the
 * system properties bcaeseal.container and bcaeseal.pin, a key pair that is the same on every run,
 * and a seal picture drawn in code. -Dbcaeseal.nokey=true makes the key count as pulled out.
 * It is compiled with the project and left out of the packaged jar.
 */
package cn.org.bjca.BCAESeal.jni;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.imageio.ImageIO;

public class BCAESealJNI {

    private static final String SEPARATOR = "````";

    private static final String HOLDER = "张三";

    /** 证书中的持有者项 */
    private static final String HOLDER_ITEM = "持有者=";

    /** 证书信息类型：持有者 */
    private static final int CERT_HOLDER = 17;

    private static BCAESealJNI instance;

    private final KeyPair keyPair;

    private final String publicKey;

    private final String picture;

    private BCAESealJNI() {
        try {
            SecureRandom seed = SecureRandom.getInstance("SHA1PRNG");
            seed.setSeed(HOLDER.getBytes(StandardCharsets.UTF_8));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
            generator.initialize(255, seed);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        picture = Base64.getEncoder().encodeToString(drawPicture());
    }

    public static synchronized BCAESealJNI getInstance() {
        if (instance == null) {
            instance = new BCAESealJNI();
        }
        return instance;
    }

    public boolean IsKeyReady() {
        return !Boolean.getBoolean("bcaeseal.nokey");
    }

    public boolean Login(String container, String pin) {
        String keyContainer = System.getProperty("bcaeseal.container");
        String keyPin = System.getProperty("bcaeseal.pin");
        return keyContainer != null && keyPin != null && keyContainer.equals(container) && keyPin.equals(pin);
    }

    public String Sign(String plainData) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String certificate = HOLDER_ITEM + HOLDER + ",公钥=" + publicKey;
        return String.join(SEPARATOR, sign(plainData, time), publicKey, certificate, time, HOLDER,
                "seal[`~]png[`~]" + picture);
    }

    public String ReSignESeal(String plainData, String sealData) {
        return CheckRemoveRight(sealData) ? Sign(plainData) : null;
    }

    public boolean Verify(String plainData, String sealData) {
        String[] fields = sealData.split(SEPARATOR);
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(fields[1])));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            signature.update(signedContent(plainData, fields[3]));
            return signature.verify(Base64.getDecoder().decode(fields[0]));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public String GetKeyPic() {
        return picture;
    }

    public String GetUsbkeyInfo(int type) {
        return type == CERT_HOLDER ? HOLDER : "";
    }

    public String GetESealUserInfo(String sealData) {
        return sealData.split(SEPARATOR)[4];
    }

    public String GetESealCertInfo(String sealData, int type) {
        String certificate = sealData.split(SEPARATOR)[2];
        return type == CERT_HOLDER ? certificate.substring(HOLDER_ITEM.length(), certificate.indexOf(',')) : "";
    }

    public boolean CheckRemoveRight(String sealData) {
        return publicKey.equals(sealData.split(SEPARATOR)[1]);
    }

    /** 代替系统的证书查看器 */
    public void OpenCert(String certFile) {
        try {
            System.out.println(certFile);
            System.out.println(new String(Files.readAllBytes(Paths.get(certFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 签名覆盖的内容：数据和签名时间 */
    private static byte[] signedContent(String plainData, String time) {
        return (plainData + SEPARATOR + time).getBytes(StandardCharsets.UTF_8);
    }

    private String sign(String plainData, String time) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(keyPair.getPrivate());
            signature.update(signedContent(plainData, time));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 白底上的红色圆环和五角星 */
    private static byte[] drawPicture() {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(6));
        g.drawOval(6, 6, 108, 108);
        Polygon star = new Polygon();
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0) ? 30 : 12;
            double a = Math.PI * i / 5 - Math.PI / 2;
            star.addPoint((int) (60 + r * Math.cos(a)), (int) (60 + r * Math.sin(a)));
        }
        g.fillPolygon(star);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
