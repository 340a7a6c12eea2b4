// Stands in for the platform's licence decoder (a native library that is not part of this install).
package com.zk.common.guard.license.util;

import com.zk.common.guard.license.bean.ModuleBean;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Decodes licence numbers and serial numbers. The decoder library is absent here, so no licence
 * and no serial number decodes: both decode methods answer null, which callers report as
 * LicenseError:E0008 / E0007 and LicenseUtil counts as "not licensed".
 */
public class LicCheckUtilFacade {

    private static Logger logger = Logger.getLogger(LicCheckUtilFacade.class);

    /**
     * The module of a serial number, or null when it does not decode (always, here).
     */
    public static ModuleBean getSnModuleBean(String sn) {
        logger.info("no licence decoder installed, serial number not decoded");
        return null;
    }

    /**
     * The module of a licence number, or null when it does not decode (always, here).
     */
    public static ModuleBean getLicenseModuleBean(String license) {
        logger.info("no licence decoder installed, licence number not decoded");
        return null;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of the UTF-8 bytes of the text; 0xFFFF for
     * null.
     */
    public static int genCRC16(String text) {
        int crc = 0xFFFF;
        if (text == null) {
            return crc;
        }
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
