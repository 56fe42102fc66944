/*
 * Drives the seal component through its popup menu and checks signing, verifying, re-signing,
 * removing and the info items against SealModel. A Swing timer started once for the class disposes
 * any showing dialog and stores its option pane in shown, so modal message boxes close without a
 * user and their text can be read. After each test the no-key property and shown are reset.
 */
package org.fenvavia.seal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.Timer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class JBJCASealTest {

	/** 测试中弹出的最后一个消息框 */
	private static volatile JOptionPane shown;

	@BeforeClass
	public static void closeMessageBoxes() {
		// Repeats every 50 ms on the event dispatch thread.
		new Timer(50, e -> {
			for (Window w : Window.getWindows()) {
				if ((w instanceof JDialog) && w.isShowing()) {
					// Takes the dialog's first content child as the option pane, which is where
					// JOptionPane places itself in its own dialogs.
					shown = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					w.dispose();
				}
			}
		}).start();
	}

	@After
	public void plugKeyIn() {
		System.clearProperty("bcaeseal.nokey");
		shown = null;
	}

	/** 点击印章右键菜单中的一项，返回弹出的消息 */
	private static String click(JBJCASeal seal, String item) {
		for (MenuElement e : seal.getComponentPopupMenu().getSubElements()) {
			if (((JMenuItem) e).getText().equals(item)) {
				((JMenuItem) e).doClick(0);
				// doClick runs the action on this thread, and a modal dialog returns only after
				// the timer disposes it, so shown is set by then; it keeps the last dialog of the
				// test and is null only if none has appeared yet.
				return (shown == null) ? null : (String) shown.getMessage();
			}
		}
		// An item text that is not in the menu fails the test with that text as message.
		throw new AssertionError(item);
	}

	private static JBJCASeal signed(JTextField field) {
		JBJCASeal seal = new JBJCASeal(field);
		seal.signSeal(30, 40);
		return seal;
	}

	private static boolean isGrey(BufferedImage img) {
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				// A pixel counts as grey when its red, green and blue bytes are equal; alpha is
				// ignored.
				if ((((rgb >> 16) & 0xff) != ((rgb >> 8) & 0xff)) || (((rgb >> 8) & 0xff) != (rgb & 0xff))) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void boundControlIsAHiddenDraggableStamp() {
		JBJCASeal seal = new JBJCASeal(new JTextField("x"));
		assertFalse(seal.isVisible());
		assertTrue(seal.isDraggable());
		// An unsigned seal reports empty data.
		assertEquals("", seal.getSealData());
		assertEquals(JBJCASeal.DEFAULT_STAMP.getWidth(null), seal.getWidth());
		try {
			// The constructor already bound the field, so a second binding is refused.
			seal.bindDataSource(() -> "y");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("数据源已经绑定！", e.getMessage());
		}
		try {
			new JBJCASeal().bindDataSource(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("数据源不能为空！", e.getMessage());
		}
	}

	@Test
	public void signShowsTheKeysPictureAtThePoint() {
		JBJCASeal seal = signed(new JTextField("合同正文"));
		assertTrue(seal.isVisible());
		assertFalse(seal.isDraggable());
		assertEquals(new Point(30, 40), seal.getLocation());
		BufferedImage img = (BufferedImage) seal.getImage();
		assertEquals(JBJCASeal.getSealImageNologin().getWidth(), img.getWidth());
		// The corner pixel is expected to have alpha exactly 1, nearly but not fully transparent.
		assertEquals(1, img.getRGB(0, 0) >>> 24);
		// The stored data must verify against the text the field held when signing.
		assertTrue(SealModel.parse(seal.getSealData()).verify("合同正文"));
	}

	@Test
	public void signRefusesBlankTextAndMissingKey() {
		JBJCASeal seal = signed(new JTextField(" "));
		assertEquals("不能对空数据进行签名！", shown.getMessage());
		assertEquals("", seal.getSealData());
		// The next sign sees no key; plugKeyIn clears the property afterwards.
		System.setProperty("bcaeseal.nokey", "true");
		seal = signed(new JTextField("合同正文"));
		assertEquals("请插入USBKey！", shown.getMessage());
		assertEquals("", seal.getSealData());
	}

	@Test
	public void signAtFixedSize() {
		JTextField field = new JTextField("合同正文");
		JBJCASeal seal = new JBJCASeal(field);
		// With true the size 60 becomes the picture's width; with false below, 30 becomes its
		// height.
		seal.signSeal(0, 0, true, 60);
		assertEquals(60, seal.getImage().getWidth(null));
		JBJCASeal shownSeal = new JBJCASeal();
		shownSeal.bindTextField(field);
		// Shows the saved data on a second seal bound to the same field, placed at 5,6.
		shownSeal.signSeal(seal.getSealData(), 5, 6, false, 30);
		assertEquals(30, shownSeal.getImage().getHeight(null));
		assertEquals(new Point(5, 6), shownSeal.getLocation());
		try {
			seal.signSeal(0, 0, false, 0);
			fail();
		} catch (IllegalArgumentException e) {
			// 尺寸必须大于0
		}
	}

	@Test
	public void savedSealIsVerifiedAgainstTheField() {
		String saved = signed(new JTextField("合同正文")).getSealData();
		JBJCASeal seal = new JBJCASeal(saved, new JTextField("合同正文"));
		assertTrue(seal.isVisible());
		// The text matches what was signed, so the picture keeps its colours.
		assertFalse(isGrey((BufferedImage) seal.getImage()));
		assertEquals(saved, seal.getSealData());

		BufferedImage struck = (BufferedImage) new JBJCASeal(saved, new JTextField("合同正文2")).getImage();
		assertTrue(isGrey(struck));
		// Text differing from the signed text greys the picture and is expected to leave an opaque
		// black pixel at its centre.
		assertEquals(0xff000000, struck.getRGB(struck.getWidth() / 2, struck.getHeight() / 2));
		try {
			new JBJCASeal("broken", new JTextField("合同正文"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("无效的签名数据！", e.getMessage());
		}
	}

	@Test
	public void verifyFollowsTheText() {
		JTextField field = new JTextField("合同正文");
		JBJCASeal seal = signed(field);
		assertTrue(click(seal, "验  章").contains("签章验证成功"));
		field.setText("合同正文2");
		assertTrue(click(seal, "验  章").contains("签章验证失败"));
		// A failed verification greys the picture.
		assertTrue(isGrey((BufferedImage) seal.getImage()));
	}

	@Test
	public void resignSignsTheCurrentText() {
		JTextField field = new JTextField("合同正文");
		JBJCASeal seal = signed(field);
		SealModel before = SealModel.parse(seal.getSealData());
		field.setText("合同正文2");
		// Verifying first greys the picture, so the colour check after re-signing shows re-signing
		// restores it.
		click(seal, "验  章");
		click(seal, "重  签");
		assertFalse(isGrey((BufferedImage) seal.getImage()));
		SealModel after = SealModel.parse(seal.getSealData());
		assertTrue(after.verify("合同正文2"));
		// Both signs may fall in the same second of the time field, so equal dates are allowed.
		assertFalse(after.getSignedDate().before(before.getSignedDate()));
	}

	@Test
	public void removeNeedsTheKeysRight() throws Exception {
		JTextField field = new JTextField("合同正文");
		JBJCASeal seal = signed(field);
		// Fields are separated by four backquotes; index 1 holds the public key.
		String[] parts = seal.getSealData().split("````");
		click(seal, "撤  消");
		assertFalse(seal.isVisible());
		assertEquals("", seal.getSealData());
		// After removal the first menu item offers signing again.
		assertEquals("签  章", ((JMenuItem) seal.getComponentPopupMenu().getComponent(0)).getText());
		seal.signSeal(0, 0, true, 60);
		assertEquals(60, seal.getImage().getWidth(null));

		// 另一把钥匙的印章
		parts[1] = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
		// The key field now holds a freshly generated public key, so the remove right check must
		// fail.
		String other = String.join("````", parts);
		JBJCASeal otherSeal = new JBJCASeal(other, field);
		click(otherSeal, "撤  消");
		// Removal is refused: the seal stays shown and its data unchanged.
		assertTrue(otherSeal.isVisible());
		assertEquals(other, otherSeal.getSealData());
	}

	@Test
	public void signerAndTime() {
		JBJCASeal seal = signed(new JTextField("合同正文"));
		SealModel model = SealModel.parse(seal.getSealData());
		String msg = click(seal, "签章时间");
		assertTrue(msg.contains("签章用户：" + model.getESealUserInfo()));
		assertTrue(msg.contains(new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(model.getSignedDate())));
	}

	@Test
	public void certificateGoesToTheViewer() throws Exception {
		JBJCASeal seal = signed(new JTextField("合同正文"));
		PrintStream out = System.out;
		ByteArrayOutputStream viewer = new ByteArrayOutputStream();
		// Output is captured because the test expects the certificate file's path on the first
		// printed line.
		System.setOut(new PrintStream(viewer, true, "UTF-8"));
		try {
			click(seal, "证书信息");
		} finally {
			System.setOut(out);
		}
		// trim drops a carriage return left where the line separator is CRLF, since the split is
		// on the newline alone.
		String certFile = viewer.toString("UTF-8").split("\n")[0].trim();
		assertEquals(SealModel.parse(seal.getSealData()).getCertData(),
				new String(Files.readAllBytes(Paths.get(certFile)), StandardCharsets.UTF_8));
	}

	@Test
	public void aboutShowsItsIcon() {
		JBJCASeal seal = new JBJCASeal(new JTextField("x"));
		assertTrue(click(seal, "关  于").contains("版本"));
		assertNotNull(shown.getIcon());
	}
}
