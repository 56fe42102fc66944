/*
 * Shows a Swing window where a text area can be stamped with a seal by a button, and prints the
 * seal data when the window closes. A path given as the first argument is read as saved seal data,
 * and the seal is built from it instead of starting unsigned.
 */
package org.fenvavia.seal.example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.fenvavia.seal.JBJCASeal;

/**
 * ClassName: SealExample <br/>
 * Function: 宿主示例，在文本上盖章；参数为已保存的印章数据文件时显示该印章，关闭窗口时输出印章数据. <br/>
 */
public class SealExample {

	public static void main(String[] args) throws IOException {
		// Read on the main thread before the UI lambda, so an IOException leaves main; null
		// selects an unsigned seal.
		final String signData = (args.length > 0) ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : null;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("电子签章示例");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().setLayout(null);

			JTextArea field = new JTextArea("兹证明张三同志为我单位职工。\n\n特此证明。");
			field.setBounds(20, 20, 400, 260);
			final JBJCASeal seal = (signData == null) ? new JBJCASeal(field) : new JBJCASeal(signData, field);
			seal.setLocation(250, 120);
			// 印章叠放在文本之上
			frame.getContentPane().add(seal);
			frame.getContentPane().add(field);

			JButton signButton = new JButton("签章");
			signButton.setBounds(20, 300, 100, 30);
			signButton.addActionListener(e -> seal.signSeal(250, 120));
			frame.getContentPane().add(signButton);

			frame.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent e) {
					// Reached because DISPOSE_ON_CLOSE disposes the frame; EXIT_ON_CLOSE would end
					// the VM before this ran.
					System.out.println(seal.getSealData());
				}
			});
			frame.setSize(460, 390);
			frame.setVisible(true);
		});
	}
}
