/*
 * Stand-in for FastDraw, the application that the Updater launches from FastDraw.jar: a plain window
 * titled FastDraw that ends the JVM when it is closed.
 */
package com.wellarel.fastdraw;

import javax.swing.JFrame;

public class FastDrawGUI {

	public static void main(String[] args) {
		JFrame frame = new JFrame("FastDraw");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400, 300);
		frame.setVisible(true);
	}
}
