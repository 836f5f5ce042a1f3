/*
 * Gson fills these fields from the answer, leaving a missing int at 0 and a missing String at
 * null. Serializable lets a single star travel in the ret_data extra to the detail screen.
 */
package com.baidu.coupleface.bean;

import java.io.Serializable;

/**
 * A matched star: simi is the similarity from 0 to 1, pid names the star's picture, and the face
 * box is given in that picture's original width and height.
 */
public class Similarstars implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/**
	 * A String, so Gson takes it either quoted or as a JSON number; Util.getScoreInt parses it.
	 */
	public String simi;
	public String pid;
	public int face_left;
	public int face_top;
	public int face_width;
	public int face_height;
	public int width;
	public int height;
}
