/*
 * Serializable, so the whole answer can pass to the list screen in the upload_data extra; the
 * stars are in ret[0].
 */
package com.baidu.coupleface.bean;

import java.io.Serializable;

/**
 * The face-matching server's answer, read by Gson. errno 0 means the face was recognised.
 */
public class UpLoad implements Serializable {
	private static final long serialVersionUID = 1L;

	public int errno;
	public RET[] ret;
}
