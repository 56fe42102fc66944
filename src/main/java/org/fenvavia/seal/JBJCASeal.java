/*
 * A Swing image component that signs text from a bound data source, shows the resulting seal
 * image, verifies it against the current text and can revoke it. bindDataSource or bindTextField
 * must run first, because setSealData throws without a source and the popup menu is installed
 * there. Its items reach signAction, verifyAction and rollbackAction by reflection through invoke.
 * Shared state is sealModel plus isValid (null unsigned, true verified, false failed).
 * setSealStatus turns that status into an image via getSealImage and toggles dragging, with the
 * valid and failed images cached until re-signing or revocation.
 */
package org.fenvavia.seal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.fenvavia.seal.util.ImageUtil;

/**
 * ClassName: JBJCASeal <br/>
 * Function: 电子签章. <br/>
 */
public class JBJCASeal extends JImage {

	// 日期格式
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");

	/**
	 * Static and independent of any instance; it only returns SealModel.login's result for the
	 * given container and PIN.
	 */
	public static boolean loginKey(String container,String pin) {
		return SealModel.login(container,pin);
	}
	
	/*
	 * 未经初始化的印章
	 */
	public JBJCASeal() {
		// 显示默认的签名图片
		super(DEFAULT_STAMP);
		// 设置透明
		setOpaque(false);
		// 不可见
		setVisible(false);
		// 设置印章
		setSealStatus(null);
	}

	/**
	 * Creates a new instance of JBJCASeal.
	 * @param valueField 
	 */
	public JBJCASeal(JTextComponent valueField) {
		// The default constructor leaves the seal hidden with the default stamp. A null valueField
		// leaves it unbound, so a later setSealData throws.
		this();
		bindTextField(valueField);
	}

	/**
	 * Creates a new instance of JBJCASeal.
	 * @param signData 
	 * @param valueField 
	 */
	public JBJCASeal(String signData, JTextComponent valueField) {
		// Verification happens during construction, so valueField must already hold the signed
		// text or the seal shows as failed.
		this();
		bindTextField(valueField);
		setSealData(signData);
		setVisible(true);
	}

	/**
	 * setSealData: 显示电子签章. <br/>
	 *
	 * @param sealData 电子印章数据
	 */
	public void setSealData(String sealData) {
		// 如果已经签过，不需要重新验证
		if (this.sealModel == null) {
			// Only the first call parses and verifies. Once sealModel exists, later sealData is
			// ignored and only the menus and visibility are refreshed.
			if (this.ds == null) {
				throw new RuntimeException("请先调用bindTextField方法绑定要签章的域！");
			}
			// 初始化明文域和签名域
			this.sealModel = SealModel.parse(sealData);
			// 根据绑定的数据验证签名，初始化签名记录
			String v = this.ds.getOriginalData();
			// Null or empty text counts as failed without calling verify.
			boolean ret = (v != null) && (v.length() != 0) && this.sealModel.verify(v);
			if (!ret) {
				// 先生成原始印章图像，用于生成验证失败的印章
				getSealImage(Boolean.TRUE);
			}
			// With false, getSealImage greys the just-cached valid image; with true, it reuses
			// that cache.
			setSealStatus(ret);
		}

		// 在popup中显示相关菜单项
		signMenu.setText("重  签");
		verifyMenu.setEnabled(true);
		signedDateMenu.setEnabled(true);
		certInfoMenu.setEnabled(true);
		setVisible(true);
	}

	/**
	 * bindDataSource: 绑定需要签章的数据源. <br/>
	 *
	 * @param ds 印章绑定的目标
	 */
	public void bindDataSource(DataSource ds) {
		// A seal binds to one source for its lifetime. Because addPopupMenu runs only here, the
		// menu listeners are attached exactly once.
		if (this.ds != null) {
			throw new IllegalArgumentException("数据源已经绑定！");
		}
		if (ds == null) {
			throw new IllegalArgumentException("数据源不能为空！");
		}
		this.ds = ds;
		// 添加弹出菜单
		addPopupMenu();

		// 在popup中显示相关菜单项
		signMenu.setText("签  章");
		verifyMenu.setEnabled(false);
		signedDateMenu.setEnabled(false);
		certInfoMenu.setEnabled(false);
	}

	/**
	 * bindTextField: 绑定文本域，如果文本有发生改变，重绘. <br/>
	 *
	 * @param valueField 
	 */
	public void bindTextField(final JTextComponent valueField) {
		final JBJCASeal that = this;
		// Ignored when a source is already bound or valueField is null. The source rereads the
		// field's text on each call.
		if ((this.ds == null) && (valueField != null)) {
			bindDataSource(new DataSource() {

				@Override
				public String getOriginalData() {
					return valueField.getText();
				}
			});
			valueField.addKeyListener(new KeyAdapter() {

				@Override
				public void keyTyped(KeyEvent e) {
					// Repainting on each typed key refreshes the display. Verification reruns only
					// through the verify menu.
					that.repaint();
				}
			});
		}
	}

	/**
	 * getSealData:返回签名后的最终数据. <br/>
	 *
	 * @return 签名后的数据
	 */
	public String getSealData() {
		// Unsigned or revoked seals report an empty string rather than null.
		if (this.sealModel == null) {
			return "";
		} else {
			return this.sealModel.getSealData();
		}
	}

	/**
	 * signSeal: 行电子签章. <br/>
	 *
	 * @param sealData:电子印章
	 * @param x:显示位置
	 * @param y:显示位置
	 */
	public void signSeal(String sealData, int x, int y) {
		setSealData(sealData);
		setLocation(x, y);
	}

	/**
	 * signSeal: 以固定尺寸来显示印章. <br/>
	 *
	 * @param sealData:电子印章
	 * @param x:显示位置
	 * @param y:显示位置
	 * @param isByWidth:是否以宽度来显示
	 * @param value:显示所依据的尺寸
	 */
	public void signSeal(String sealData, int x, int y, boolean isByWidth, int value) {
		// The stored size is read by computeImgScale only when the valid image is next built, so
		// it has no effect on an already cached validStamp.
		if (value <= 0) {
			throw new IllegalArgumentException("签名图像的尺寸不能小于等于0：" + value);
		}
		if (isByWidth) {
			this.imgWidth = value;
		} else {
			this.imgHeight = value;
		}
		signSeal(sealData, x, y);
	}

	/**
	 * signSeal: 开始电子签章（如果绑定的数据已经被签名，签名内容会被重置）. <br/>
	 *
	 * @param x:显示位置
	 * @param y:显示位置
	 */
	public void signSeal(int x, int y) {
		// 触发签名按钮事件
		signMenu.doClick();
		// doClick reaches signAction only through the listener added at binding time. The seal is
		// shown even when signing was refused or failed.
		setVisible(true);
		// 更新显示位置
		setLocation(x, y);
	}

	/**
	 * signSeal: 以固定尺寸来显示印章（如果绑定的数据已经被签名，签名内容会被重置）. <br/>
	 *
	 * @param x:显示位置
	 * @param y:显示位置
	 * @param isByWidth:是否以宽度来显示
	 * @param value:显示所依据的尺寸
	 * @throws RuntimeException:非法的操作
	 */
	public void signSeal(int x, int y, boolean isByWidth, int value) {
		// Same size handling as the data-taking overload, applied before signing from the bound
		// source.
		if (value <= 0) {
			throw new IllegalArgumentException("签名图像的尺寸不能小于等于0：" + value);
		}
		if (isByWidth) {
			this.imgWidth = value;
		} else {
			this.imgHeight = value;
		}
		signSeal(x, y);
	}

	/**
	 * addPopupMenu: 添加右键菜单. <br/>
	 */
	private void addPopupMenu() {
		// 初始化圈签名选择框
		final JPopupMenu popupMenu = new JPopupMenu();

		// 设置签名菜单动作
		signMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each handler goes through invoke, so it runs under this component's monitor and
				// its exceptions are shown in a dialog.
				invoke("signAction", e);
			}
		});
		// 设置验证签名菜单动作
		verifyMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invoke("verifyAction", e);
			}
		});
		// 设置删除符号，回滚
		rollbackMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invoke("rollbackAction", e);
			}
		});
		// 设置显示签名时间
		signedDateMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// This item is enabled only after a signature exists, which keeps sealModel
				// non-null here.
				String signedDate = dateFormat.format(sealModel.getSignedDate());
				String msg = "签章用户：" + sealModel.getESealUserInfo() + "\n" + "签章时间：" + signedDate + "\n\n";
				JOptionPane.showMessageDialog(null, msg, "BJCA电子签章", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		// 设置显示证书信息
		certInfoMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (sealModel != null) {
					sealModel.openCert();
				}
			}
		});
		// 设置关于
		aboutMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The about icon is loaded on first use and then cached.
				if (aboutIcon == null) {
					aboutIcon = new ImageIcon(ImageUtil.loadImageFromClassPath("images/bjca.png"));
				}
				JOptionPane.showMessageDialog(null, "BJCA电子签章系统 版本 V4.0\nCopyright (c) 2001-2011", "BJCA电子签章",
						JOptionPane.INFORMATION_MESSAGE, aboutIcon);
			}
		});
		// 将对象添加到popup菜单中
		popupMenu.add(signMenu);
		popupMenu.add(verifyMenu);
		popupMenu.addSeparator();
		popupMenu.add(rollbackMenu);
		popupMenu.addSeparator();
		popupMenu.add(signedDateMenu);
		popupMenu.add(certInfoMenu);
		popupMenu.addSeparator();
		popupMenu.add(aboutMenu);
		setComponentPopupMenu(popupMenu);
	}

	/**
	 * 
	 * signAction:执行签名操作. <br/>
	 *
	 * @param e
	 */
	private void signAction(ActionEvent e) {
		// 检查数据域
		String v = this.ds.getOriginalData();
		// Whitespace-only text is refused before any signing is attempted.
		if (v.trim().length() == 0) {
			JOptionPane.showMessageDialog(null, "不能对空数据进行签名！");
			return;
		}
		SealModel model = null;
		// 已有签名模型时重新签章，否则生成新的签名实例
		if (this.sealModel != null) {
			// A successful re-sign keeps the same model, whose status and menus are refreshed below.
			if (this.sealModel.resign(v)) {
				model = this.sealModel;
			}
		} else {
			// A null from sign, like a false from resign, leaves model null and the current state
			// untouched.
			model = SealModel.sign(v);
		}
		// 当没有生成新的签名实例时，沿用原来的印章模型
		if (model == null) {
			return;
		}

		this.sealModel = model;
		// 印章图像按新的签名重新生成
		this.validStamp = null;
		this.invalidStamp = null;
		setSealStatus(true);

		// 在popup中显示相关菜单项
		signMenu.setText("重  签");
		verifyMenu.setEnabled(true);
		signedDateMenu.setEnabled(true);
		certInfoMenu.setEnabled(true);
	}

	/**
	 * verifyAction: 验证签章. <br/>
	 *
	 * @param e e 
	 */
	private boolean verifyAction(ActionEvent e) {
		// 验证签名
		String v = this.ds.getOriginalData();
		boolean ret;
		// Empty text is treated as tampered. Unlike signAction, whitespace-only text still reaches
		// verify.
		if (v.length() == 0) {
			ret = false;
		} else {
			ret = this.sealModel.verify(v);
		}

		// 更新验证标识
		setSealStatus(ret);

		String msg;
		int msgType;
		// setSealStatus has just copied ret into isValid, so this branch follows the verification
		// result.
		if (isValid) {
			msg = "签章用户：" + this.sealModel.getESealUserInfo() + "\n" + "签章时间："
					+ this.dateFormat.format(this.sealModel.getSignedDate()) + "\n\n" + "签章验证成功，数据有效！";
			msgType = JOptionPane.INFORMATION_MESSAGE;
		} else {
			msg = "签章用户：" + this.sealModel.getESealUserInfo() + "\n\n" + "签章验证失败，数据已被修改！";
			msgType = JOptionPane.ERROR_MESSAGE;
		}
		JOptionPane.showMessageDialog(null, msg + "\n\n", "BJCA电子签章", msgType);

		return true;
	}

	/**
	 * rollbackAction: 撤消签章（需要先检查删除权限）. <br/>
	 *
	 * @param e e 
	 */
	private void rollbackAction(ActionEvent e) {
		// With no signature there is nothing to revoke, so the seal is only hidden.
		if (this.sealModel == null) {
			setVisible(false);
			return;
		}

		// Revocation stops silently when the model denies removal rights.
		if (!this.sealModel.checkRemoveRight()) {
			return;
		}

		// 重置印章状态和签名模型
		setSealStatus(null);
		// The status is reset before sealModel is cleared, since getSealImage(null) returns the
		// default stamp without touching the model.
		this.sealModel = null;
		this.validStamp = null;
		this.invalidStamp = null;

		// 隐藏当前控件
		setVisible(false);

		// 在popup中隐藏相关菜单项
		signMenu.setText("签  章");
		verifyMenu.setEnabled(false);
		signedDateMenu.setEnabled(false);
		certInfoMenu.setEnabled(false);
	}

	/**
	 * 
	 * invoke:动态调用方法. <br/>
	 * 
	 *
	 * @param methodName
	 * @param params
	 * @return
	 */
	private Object invoke(String methodName, Object... params) {
		// Types come from the arguments' runtime classes, so an ActionEvent argument matches the
		// private handlers' ActionEvent parameter. getDeclaredMethod also finds private methods,
		// and calling them needs no setAccessible because the caller is this class.
		Class<?>[] parameterTypes = null;
		if (params != null) {
			parameterTypes = new Class<?>[params.length];
			for (int i = 0; i < params.length; i++) {
				parameterTypes[i] = params[i].getClass();
			}
		}

		Object ret = null;
		try {
			Method method = getClass().getDeclaredMethod(methodName, parameterTypes);
			// 确保操作的原子性
			synchronized (this) {
				ret = method.invoke(this, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Method.invoke wraps a handler's exception in InvocationTargetException, so the cause
			// carries the handler's own message.
			JOptionPane.showMessageDialog(null, e.getCause().getMessage(), "BJCA电子签章", JOptionPane.ERROR_MESSAGE);
		}

		return ret;
	}

	@Override
	public void changeImage(Image newImage) {
		// 当前相同的印章，直接退出
		if (this.personalStamp == newImage) {
			return;
		}

		// 以中心为准重新设置位置和大小
		if (this.personalStamp != null) {
			int oldWidth = this.personalStamp.getWidth(this);
			int oldHeight = this.personalStamp.getHeight(this);
			int newWidth = newImage.getWidth(this);
			int newHeight = newImage.getHeight(this);
			setLocation(getLocation().x - ((newWidth - oldWidth) / 2), getLocation().y
					- ((newHeight - oldHeight) / 2));
			setSize(newWidth, newHeight);
		}
		// 切换到指定的图片
		this.personalStamp = newImage;
		super.changeImage(newImage);
	}

	/**
	 * 获取印章图像（未经过登录）.
	 *
	 * @return 印章图像
	 * @throws IllegalArgumentException 无效的签名图片
	 */
	public static BufferedImage getSealImageNologin() {
		// 获取印章信息
		String base64Image = SealModel.getSealImageNologin();
		// Missing data and undecodable Base64 both surface as IllegalArgumentException, the latter
		// keeping its cause.
		if ((base64Image == null) || (base64Image.length() <= 0)) {
			throw new IllegalArgumentException("无效的签名图片！");
		}

		// The MIME decoder tolerates line breaks inside the Base64 text.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			byte[] data = decoder.decode(base64Image);
			// 生成图像
			return ImageUtil.createImageFromArray(data);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("无效的签名图片！", e);
		}
	}

	/**
	 * 测试.
	 *
	 * @param args the arguments
	 * @throws IOException 写入图片失败
	 */
	public static void main(String[] args) throws IOException {
		// Writes the seal image, fetched without login, as a JPEG to a fixed local path.
		ImageIO.write(getSealImageNologin(), "jpg", new File("d:\\a.jpg"));
	}

	public Image getSealImage() {
		// With a null status this returns the default stamp, with true the valid image, and with
		// false the greyed, struck-through one.
		return getSealImage(this.isValid);
	}

	private Image getSealImage(Boolean status) {
		if (status == null) {
			return DEFAULT_STAMP;
		}
		if (status) {
			// Built once from sealModel's image bytes and cached until signAction or
			// rollbackAction clears it.
			if (this.validStamp == null) {
				// 将二进制数组转换为图片，并去除背景
				this.validStamp = ImageUtil.createTransparentImageFromArray(this.sealModel.getImgData());
				// 根据原先设定的图片大小重新设置签章
				double scale = computeImgScale((BufferedImage) this.validStamp);
				if (scale != 1) {
					// 需要根据相应的比例尺寸进行缩放
					this.validStamp = ImageUtil.resizePicture((BufferedImage) this.validStamp, scale);
				}
			}
			return this.validStamp;
		} else {
			// Derived from validStamp, which must already be built. It is turned grey, its white
			// made transparent, and then struck through.
			if (this.invalidStamp == null) {
				// 设置为灰度
				this.invalidStamp = ImageUtil.covertWhite2Transparent(ImageUtil.getGrayPicture((BufferedImage) this.validStamp));
				// 在图像上划一条横线
				Graphics2D g2 = ((BufferedImage) this.invalidStamp).createGraphics();
				// 设置划线的长度，粗细
				int width = (int) (this.invalidStamp.getHeight(null) * 0.2);
				int length = (int) (this.invalidStamp.getWidth(null) * 0.8);
				int left = (this.invalidStamp.getWidth(null) / 2) - (length / 2);
				int right = (this.invalidStamp.getWidth(null) / 2) + (length / 2);
				int top = (this.invalidStamp.getHeight(null) / 2);
				int bottom = top;
				// 设置笔的粗细
				BasicStroke pen = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
				g2.setStroke(pen);
				// 设置画笔的颜色
				g2.setColor(Color.black);
				// 绘制线条
				g2.draw(new Line2D.Float(left, top, right, bottom));
				g2.dispose();
			}
			return this.invalidStamp;
		}
	}

	/*
	 * 根据原先预设的尺寸来设置图像大小
	 */
	private double computeImgScale(BufferedImage img) {
		// A value of -1 means no preset size, and a preset equal to the actual size needs no
		// scaling either.
		if (((this.imgWidth == -1) || (this.imgWidth == img.getWidth(null)))
				&& ((this.imgHeight == -1) || (this.imgHeight == img.getHeight(null)))) {
			return 1;
		}
		// 优先按照宽度计算比例
		double scale;
		// Width wins when both are set. For example, a preset width of 150 on a 300-wide image
		// gives 0.5; imgWidth is a double, so the division is not truncated.
		if (this.imgWidth != -1) {
			scale = this.imgWidth / img.getWidth(null);
		} else {
			scale = this.imgHeight / img.getHeight(null);
		}
		return scale;
	}

	/*
	 * 根据不同状态更新背景图
	 */
	private void setSealStatus(Boolean isValid) {
		this.isValid = isValid;
		Image image = getSealImage(isValid);
		changeImage(image);
		// personalStamp is reassigned after changeImage because the identity shortcut there
		// returns early. Only an unsigned seal stays draggable, so a signed one is fixed in place.
		this.personalStamp = image;
		// 根据不同状态设置拖动
		setDraggable(isValid == null);
	}

	/** 默认背景图 */
	public static Image DEFAULT_STAMP;

	static {
		// The static initializer loads DEFAULT_STAMP before any constructor passes it to the
		// superclass.
		DEFAULT_STAMP = ImageUtil.loadTransparentImageFromClassPath("/images/default_seal.png");

	}

	/**
	 * Each instance gets its own sign item, whose text switches between signing and re-signing as
	 * the state changes.
	 */
	private JMenuItem signMenu = new JMenuItem("签  章", new ImageIcon(ImageUtil.loadImageFromClassPath("/images/seal.png")));

	private JMenuItem verifyMenu = new JMenuItem("验  章");

	private JMenuItem rollbackMenu = new JMenuItem("撤  消");

	private JMenuItem certInfoMenu = new JMenuItem("证书信息");

	private JMenuItem signedDateMenu = new JMenuItem("签章时间");

	private JMenuItem aboutMenu = new JMenuItem("关  于");

	/** 验证状态，null表示未签章 */
	private Boolean isValid = null;

	/** 关于图标 */
	private Icon aboutIcon;

	/** 个人的印章 */
	private Image personalStamp;

	/** 验证通过后的印章 */
	private Image validStamp;

	/** 验证失败后的印章 */
	private Image invalidStamp;

	/** 图像宽度 */
	private double imgWidth = -1;

	/** 图像高度 */
	private double imgHeight = -1;

	/** 需要签名的数据源 */
	private DataSource ds;

	/** 签名模型 */
	private SealModel sealModel;

	/** serialVersionUID */
	private static final long serialVersionUID = -802847203802579806L;

}
