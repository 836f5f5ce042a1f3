/*
 * One element of UpLoad.ret, filled by Gson; similarstar stays null when the answer lacks that
 * key.
 */
package com.baidu.coupleface.bean;

import java.io.Serializable;

/**
 * One result of the server's answer: the stars matched to the uploaded face.
 */
public class RET implements Serializable {
	private static final long serialVersionUID = 1L;

	public Similarstars[] similarstar;
}
