/*
 * Contract through which the generator reads hardware values; every implementation shown returns a
 * string, using an empty string when a value cannot be read.
 */
package com.fenbenor.hardware;

public interface HardwareInfoCollector {
    
    /**
     * 获取主板序列号
     */
    String getMotherboardSerial();
    
    /**
     * 获取系统UUID
     */
    String getSystemUUID();
    
    /**
     * 获取CPU处理器信息
     */
    String getCpuInfo();
    
    /**
     * 获取主硬盘序列号
     */
    String getDiskSerial();
    
    /**
     * 获取MAC地址
     */
    String getMacAddress();
    
    /**
     * 获取BIOS版本信息
     */
    String getBiosInfo();
    
    /**
     * 获取平台信息
     */
    String getPlatform();
    
    /**
     * 获取系统特定指纹信息
     */
    String getSystemFingerprint();
}
