package com.dravivo.modules.exportmanager.interfaces;

public class Common {
	/** A side of a cell border; ALL stands for the four sides. */
	public enum BorderSide {
		ALL, BOTTOM, LEFT, RIGHT, TOP
	}
}
