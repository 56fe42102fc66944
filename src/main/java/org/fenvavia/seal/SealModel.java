/*
 * Handles seal signature strings from the BCAESealJNI library. parse splits a string into public
 * key, certificate, signing time and image bytes, and keeps the whole string in sealData, because
 * verify, resign and the info queries send it back to the library. Every library call goes through
 * invoke, which looks up a method on the JNI singleton by name by reflection and calls it while
 * holding the singleton's lock. sign, getSealImageNologin, getUsbkeyInfo and checkRemoveRight
 * check that the USB key is present first. openCert writes the certificate to a temp file, reuses
 * that file while it exists and deletes it on exit or on finalization.
 */
package org.fenvavia.seal;

import cn.org.bjca.BCAESeal.jni.BCAESealJNI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Date;

public class SealModel {

    /**
     * Four backticks separate the six top-level fields. The pattern has no regex metacharacters,
     * so it matches literally.
     */
    private static String fieldSeparator = "````";

    /**
     * The brackets are escaped, so split matches the literal text "[`~]". fieldSeparator has no
     * regex metacharacters, so it matches four backticks literally.
     */
    private static String subFieldSeparator = "\\[`~\\]";

    private String sealData;

    private String publicKey;

    private String certData;

    private Date signedDate;

    private byte[] imgData;

    private File certTmpFile;

    /**
     * 解析用户返回的数据，将其解析成签名、证书、盖章时间等
     */
    public static SealModel parse(String v) {
        if (v == null || v.trim().length() == 0) {
            throw new IllegalArgumentException("无效的签名数据！");
        }
        v = v.trim();
        // split drops trailing empty strings, so a string whose last field is empty yields fewer
        // than six parts and is rejected. parts[0] and parts[4] are not stored.
        String[] parts = v.split(fieldSeparator);
        if (parts.length != 6) {
            throw new IllegalArgumentException("无效的签名数据！");
        }
        SealModel model = new SealModel();

        model.sealData = v;
        model.publicKey = parts[1];
        model.certData = parts[2];
        try {
            // The field holds seconds since the epoch and is multiplied into milliseconds, so
            // "1000" becomes 1,000,000 ms. A non-numeric value is rethrown as
            // IllegalArgumentException.
            model.signedDate = new Date(Long.parseLong(parts[3]) * 1000);
        } catch (Exception e) {
            throw new IllegalArgumentException("无效的签名数据！", e);
        }
        // The sixth field must have exactly three subfields; only the third, Base64 image data, is
        // kept.
        String[] t = parts[5].split(subFieldSeparator);
        if (t.length != 3) {
            throw new IllegalArgumentException("无效的签名数据！");
        }
        // The MIME decoder ignores line separators and any other characters outside the Base64
        // alphabet.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            model.imgData = decoder.decode(t[2]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("无效的签名数据！", e);
        }

        model.deleteCertTmpFile();

        return model;
    }

    /**
     * 签名
     * 
     * @param plainData
     *            待签数据
     */
    public static SealModel sign(String plainData) {
        if (!SealModel.isKeyReady()) {
            throw new RuntimeException("请插入USBKey！");
        }
        // A single String argument makes invoke look up Sign(String). A null reply returns null,
        // not an exception.
        String signValue = (String) invoke("Sign", new Object[] { plainData });
        if (signValue == null) {
            return null;
        }
        return SealModel.parse(signValue);
    }

    /**
     * 重签签名，盖章的时间会被覆盖
     */
    public boolean resign(String plainData) {
        // The String array is passed as Object[], and each element's runtime class is String, so
        // the lookup is ReSignESeal(String, String).
        String ret = (String) invoke("ReSignESeal", new String[] {
            plainData, sealData });
        if (ret == null) {
            return false;
        }
        // The reply is parsed before any field is copied, so a malformed reply throws and leaves
        // this model unchanged.
        SealModel model = parse(ret);
        this.certData = model.certData;
        this.imgData = model.imgData;
        this.publicKey = model.publicKey;
        this.sealData = model.sealData;
        this.signedDate = model.signedDate;
        return true;
    }

    /**
     * 看usbkey是否已插入
     */
    private static void validIsKeyReady() {
        if (!isKeyReady()) {
            throw new RuntimeException("请插入USBKey！");
        }
    }

    /**
     * 返回签名数据
     */
    @Override
    public String toString() {
        return this.sealData;
    }

    /**
     * 在未登录情况下获取印章图片
     */
    public static String getSealImageNologin() {
        validIsKeyReady();

        return (String) invoke("GetKeyPic", null);
    }

    /**
     * 验证数据
     */
    public boolean verify(String plainData) {
        // Unboxing the reply throws NullPointerException if the library returns null.
        return (Boolean) invoke("Verify", new Object[] {
            plainData, this.sealData });
    }

    /**
     * 看usbkey是否已插入
     */
    public static boolean isKeyReady() {
        return (Boolean) invoke("IsKeyReady", null);
    }

    /**
     * 查询usbkey的某些信息
     * 
     * @param iType
     *            信息类型
     */
    public static String getUsbkeyInfo(int iType) {
        validIsKeyReady();

        // The type array is given explicitly because the two-argument invoke would derive
        // Integer.class from the boxed argument and not find a method that takes a primitive int.
        return (String) invoke("GetUsbkeyInfo", new Object[] { iType }, new Class[] { int.class });
    }

    /**
     * 获取印章用户信息
     */
    public String getESealUserInfo() {
        return (String) invoke("GetESealUserInfo", new Object[] { this.sealData });
    }

    /**
     * 获取数字签名证书的某些信息
     * 
     * @param iType
     *            信息类型
     */
    public String getESealCertInfo(int iType) {
        // Same reason as getUsbkeyInfo: the int parameter has to be declared as int.class.
        return (String) invoke("GetESealCertInfo", new Object[] {
            this.sealData, iType }, new Class[] {
            String.class, int.class });
    }

    /**
     * 检测是否有权利删除对应印章
     */
    public boolean checkRemoveRight() {
        validIsKeyReady();

        return (Boolean) invoke("CheckRemoveRight", new Object[] { this.sealData });
    }

    private File createCertTmpFile() {
        // The name includes the current milliseconds, and a file that already has the same name is
        // deleted before writing.
        String path = System.getProperty("java.io.tmpdir") +
                      File.separator +
                      "@#$%bjca_" +
                      System.currentTimeMillis() +
                      "%.cer";
        File tmp = new File(path);

        if (tmp.exists()) {
            tmp.delete();
        }

        FileWriter fw = null;
        try {
            fw = new FileWriter(path);

            fw.write(this.certData);
        } catch (IOException e) {
            // A write failure is only printed; the File is still returned and may be empty or
            // missing.
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return tmp;
    }

    private void deleteCertTmpFile() {
        if (certTmpFile != null && certTmpFile.exists()) {
            certTmpFile.delete();
        }
    }

    /**
     * 调用证书查看器查看证书
     */
    public void openCert() {
        // The temp file is created again only if it has never been made or has since been deleted.
        if (certTmpFile == null || !certTmpFile.exists()) {
            certTmpFile = createCertTmpFile();
            if (certTmpFile != null) {
                certTmpFile.deleteOnExit();
            }
        }
        if (certTmpFile != null) {
            invoke("OpenCert", new Object[] { certTmpFile.getAbsolutePath() });
        }
    }

    public String getSealData() {
        return sealData;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getCertData() {
        return certData;
    }

    /**
     * 获取盖章时间
     */
    public Date getSignedDate() {
        return signedDate;
    }

    /**
     * 获取印章图片数据
     */
    public byte[] getImgData() {
        return imgData;
    }

    private static Object invoke(String methodName, Object[] params) {
        Class<?>[] parameterTypes = null;
        if (params != null) {
            parameterTypes = new Class<?>[params.length];
            for (int i = 0; i < params.length; i++) {
                // Types are the runtime classes of the arguments, so no element may be null, and
                // boxed primitives turn into wrapper classes.
                parameterTypes[i] = params[i].getClass();
            }
        }
        return invoke(methodName, params, parameterTypes);
    }

    private static Object invoke(String methodName, Object[] params, Class<?>[] parameterTypes) {
        // A type array of a different length than the arguments is rejected before any reflection
        // happens.
        if (params != null && parameterTypes != null && parameterTypes.length != params.length) {
            throw new IllegalArgumentException("参数个数与参数类型个数不一致：params[" + params.length + "],types[" +
                                               parameterTypes.length + "]");
        }
        Object ret = null;
        try {
            BCAESealJNI jni = BCAESealJNI.getInstance();
            // getDeclaredMethod matches exact parameter types on the runtime class only, not
            // inherited methods. null parameters select a no-argument method.
            Method method = jni.getClass().getDeclaredMethod(methodName, parameterTypes);
            // Locking on the singleton makes calls from different threads into the library run one
            // at a time.
            synchronized (jni) {
                ret = method.invoke(jni, params);
            }
        } catch (Exception e) {
            // A missing method, an access failure and an exception thrown by the native method all
            // come out as one RuntimeException.
            throw new RuntimeException("JNI调用异常！", e);
        }
        return ret;
    }

    public static boolean login(String container, String pin) {
        return (Boolean) invoke("Login", new String[] {
            container, pin });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        deleteCertTmpFile();
    }

    /**
     * Walks through the library calls in order: key picture without login, login, sign, the info
     * queries, then verify with text that differs from what was signed.
     */
    public static void main(String[] args) {
        System.out.println(getSealImageNologin());
        System.out.println();
        login("CONTAINER_ID", "PIN_PLACEHOLDER");
        SealModel model = SealModel.sign("123456");
        System.out.println("证书：" + model.getCertData());
        System.out.println("getESealUserInfo：" + model.getESealUserInfo());
        System.out.println("getPublicKey：" + model.getPublicKey());
        System.out.println("getUsbkeyInfo：" + getUsbkeyInfo(17));
        System.out.println("getESealCertInfo：" +
                           model.getESealCertInfo(17));
        System.out.println(model.getSignedDate() + " " + model.getSignedDate().getTime());
        System.out.println("verify:" + model.verify("123456f"));
        System.out.println("isKeyReady:" + isKeyReady());
        System.out.println("checkRemoveRight:" + model.checkRemoveRight());
        System.out.println(new Date() + " " + new Date().getTime());
    }
}
