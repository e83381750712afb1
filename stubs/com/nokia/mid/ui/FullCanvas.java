package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas
 * that switches to full-screen mode. GameCanvas uses nothing else of it.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's FullCanvas, this stub declares none of its key-code constants such as
	 * KEY_SOFTKEY1.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
