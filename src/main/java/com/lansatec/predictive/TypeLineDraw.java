/*
 * Lists three line-drawing kinds: IN_LINE, OUT_LINE and BACKGROUND.
 */
package com.lansatec.predictive;

public enum TypeLineDraw
{
	IN_LINE, OUT_LINE, BACKGROUND
}
