/*
 * Holds shared constants for license checks and biometric settings: module keys, the license file
 * path, native library and function name strings, login flags, and per-biometric type, enable and
 * version values.
 */
package com.zk.auth.util;

/**
 * license定义util
 */
public class AuthConstUtil {

	public static final String LICENSE_MODULE_ACC = "acc_license";
	public static final String LICENSE_MODULE_VID = "vid_license";
	public static final String LICENSE_MODULE_VIS = "vis_license";
	public static final String LICENSE_MODULE_ELE = "ele_license";
	public static final String LICENSE_MODULE_PARK = "park_license";

	public static final String LICENSE_MODULE_ATT = "att_license";
	public static final String LICENSE_MODULE_ACCADVANCED = "accadvanced_license";

	/**
	 * The leading slash lets this path be appended directly to a root directory path.
	 */
	public static final String LICENSE_PATH = "/public/config/license.ini";
	/**
	 * These are plain name strings only; nothing here loads the library or resolves the functions.
	 */
	public static final String DLL_NAME = "checklic.dll";
	public static final String CHECK_LICENSE = "ZKCheckLicense";
	public static final String GET_LICENSE_INFO = "ZKGetLicenseInfo";
	public static final String FUNCTION_GETlICENSEINFOEX = "ZKGetLicenseInfoEx";
	public static final int CAN_LOGIN = 1;
	public static final int CAN_NOT_LOGIN = 0;
	public static final int LISTLEN = 2;

	public static final int LICENSE_TYPE_MODULE = 0;
	public static final int LICENSE_TYPE_PATH = 1;

	/**
	 * The fingerprint, face and vein groups mix primitive short with boxed Short and keep versions
	 * as strings, so compare the boxed fields with equals rather than ==.
	 */
	public static final short FP_TEMPLATE_TYPE = 2;
	public static final short FP_IMAGE_WIDTH = 0;
	public static final short FP_IMAGE_HEIGHT = 0;
	public static final Short FP_ENABLE = 1;
	public static final Short FP_BIO_TYPE = 1;
	public static final String FP_BIO_VERSION = "10";

	public static final Short FACE_BIO_TYPE = 2;
	public static final Short FACE_ENABLE = 1;
	public static final String FACE_BIO_VERSION = "7";


	public static final Short VEIN_BIO_TYPE = 7;
	public static final Short VEIN_ENABLE = 1;
	public static final String VEIN_BIO_VERSION = "3";
}
